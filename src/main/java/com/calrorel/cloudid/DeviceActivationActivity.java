/*
 * Runs device activation. onCreate asks the subclass to build its view from the activation URL in
 * the launching intent's config, then requests an activation code from DeviceActivator and polls
 * for the registration status. When the poll reports a user, its base64 payload is decoded, mapped
 * into a CloudId user and set as the authenticator result. The activity finishes after any poll
 * result and also when no code could be obtained; subclasses show each code through
 * onActivationCode.
 */
package com.calrorel.cloudid;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.util.Base64;

/**
 * Activity flow for using a device itself to activate full account
 * credentials with the CloudId. Subclasses supply the view.
 * See {@link DefaultDeviceActivationActivity}.
 */
public abstract class DeviceActivationActivity extends AccountAuthenticatorActivity {

	private static final String DEVICE_ACTIVATION_SERVICE_URL = "https://cloudid.example/device-rendezvous";
	private static final String API_KEY = "YOUR_API_KEY";
	/**
	 * Pairs the field names in the decoded registration payload with the user field names passed
	 * to CloudId.getUser.
	 */
	public static final CloudId.User.Mapping MAPPING_DEVICE_ACTIVATION =
		new CloudId.User.Mapping()
			.map("authz_token", "authZToken")
			.map("account_number", "userId")
			.map("username", "email");

	private DeviceActivator.Poll mActivatorPoll;
	private DeviceActivator.ActivationCode mActivationCode;
	private DeviceActivator mActivator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		onCreateView(savedInstanceState, CloudId.getConfig(getIntent()).activationUrl);

		// The activator must exist before generateNewActivationCode runs, because that method does
		// nothing while it is null.
		mActivator = new DeviceActivator(this, DEVICE_ACTIVATION_SERVICE_URL, API_KEY);
		generateNewActivationCode();

	}

	/**
	 * Discards any pending activation code and requests a new one.
	 *
	 * @see DefaultDeviceActivationActivity
	 */
	public void generateNewActivationCode() {

		if (mActivator != null) {

			// When a poll is running, the screen is put back into its waiting state, the poll is
			// finished, and the old code is deleted before a new one is requested.
			if (mActivatorPoll != null) {
				onActivationCode(null);
				mActivatorPoll.finish();
				if (mActivationCode != null) {
					mActivator.deleteActivationCode(mActivationCode, null);
				}
			}

			mActivator.newActivationCode(new DeviceActivator.ActivationCodeCallback() {
				@Override
				public void onResult(final DeviceActivator.ActivationCode activationCode) {

					mActivationCode = activationCode;

					// A null code means none could be obtained, so the activity closes instead of
					// waiting.
					if (activationCode == null) {
						finish();
					}
					else {
						onActivationCode(activationCode.regcode);
						mActivatorPoll = mActivator.pollForRegistrationStatus(activationCode, 10, new DeviceActivator.RegistrationCallback() {
							@Override
							public void onResult(DeviceActivator.RegistrationStatus status) {
								if (status != null) {
									String base64UserInfo = status.user;
									if (base64UserInfo != null) {
										String userInfo;
										try {
											// Flag 0 is Base64.DEFAULT. If decoding or mapping
											// throws, the error is printed and no result is set,
											// but the activity still finishes below.
											userInfo = new String(Base64.decode(base64UserInfo, Base64.DEFAULT), "UTF-8");
											CloudId.User user = CloudId.getUser(userInfo, MAPPING_DEVICE_ACTIVATION);
											CloudId.setAccountAuthenticatorResult(DeviceActivationActivity.this, user);
										}
										catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								finish();
							}
						}).start();
					}
				}
			});

		}

	}

	@Override
	public void onDestroy() {
		// Cancels any active poll when the activity is destroyed.
		if (mActivatorPoll != null) {
			mActivatorPoll.cancel();
		}
		super.onDestroy();
	}

	protected abstract void onCreateView(Bundle savedInstanceState, String activationUrl);

	protected abstract void onActivationCode(String activationCode);

}
