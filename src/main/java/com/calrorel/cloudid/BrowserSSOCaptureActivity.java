/*
 * Receives the deep link that ends a Custom Tab login. Any user read from the intent is
 * rebroadcast locally as "cloudid-user" for the waiting authenticate activity. The screen closes
 * itself after one second whether or not a user was found.
 */
package com.calrorel.cloudid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Captures the cloudid-user information from a deep link within a Chrome Custom Tab.
 * This information is sent back to the Authenticate Web Activity to close that activity out.
 */
public class BrowserSSOCaptureActivity extends Activity {

    private static final long AUTO_ADVANCE_DELAY = 1000; //Delay in milliseconds before auto advancing

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_sso_capture_activity);
        CloudId.User user = CloudId.getUser(getIntent());
        if (user != null) {
            // The action must match the filter registered by the authenticate activity's receiver,
            // or that activity never learns of the user.
            Intent userIntent = new Intent(CloudId.ACTION_CLOUDID_USER);
            userIntent.putExtra(CloudId.EXTRA_CLOUDID_USER, user);
            LocalBroadcastManager.getInstance(this).sendBroadcast(userIntent);
        }
        //Close automatically after a short delay
        Handler handler = new Handler();
        // The finish is delayed by AUTO_ADVANCE_DELAY, so this screen shows briefly before control
        // returns.
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, AUTO_ADVANCE_DELAY);
    }
}
