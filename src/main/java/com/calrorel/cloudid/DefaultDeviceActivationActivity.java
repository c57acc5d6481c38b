/*
 * Supplies the default device activation screen: it shows the activation URL in the instructions,
 * then either the current code or a spinner while none is available. Cancel finishes the activity,
 * and the other button asks the base class for a fresh code.
 */
package com.calrorel.cloudid;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DefaultDeviceActivationActivity extends DeviceActivationActivity {

	private TextView mTxtRegCode;
	private ProgressBar mSpinningWheel;

	@Override
	protected void onCreateView(Bundle savedInstanceState, String activationUrl) {

		setContentView(R.layout.activity_device_activation);

		TextView txtLink = (TextView) findViewById(R.id.activation_url_txt);
		txtLink.setText(getString(R.string.instructions_1, activationUrl));

		mTxtRegCode = (TextView) findViewById(R.id.activation_code_txt);
		mSpinningWheel = (ProgressBar) findViewById(R.id.progress_bar);

		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.another_code_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateNewActivationCode();
			}
		});
	}

	@Override
	protected void onActivationCode(String activationCode) {
        // A null code means a new code is being fetched, so the text is cleared and the spinner
        // shown; a real code hides the spinner.
        mTxtRegCode.setText((activationCode != null) ? activationCode : "");
        mSpinningWheel.setVisibility((activationCode != null) ? View.INVISIBLE : View.VISIBLE);
    }
}
