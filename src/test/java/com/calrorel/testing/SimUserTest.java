/*
 * Drives MainActivity as a user would, under Robolectric, with AccountManagerHost installed as a
 * shadow. The activity is launched through an ActivityInstrumentationTestCase2 subclass, and the
 * test waits until login_prod is no longer visible. It then taps viewVodToken, checks the QR image
 * in the dialog that opens, and closes that dialog with its done button.
 */
package com.calrorel.testing;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.test.ActivityInstrumentationTestCase2;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calrorel.cloudid.accountservice.AccountManagerHost;
import com.calrorel.cloudid.accountservice.AppHost;
import com.calrorel.cloudid.accountservice.MainActivity;
import com.calrorel.cloudid.accountservice.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A user taps the show-token button and gets the VOD token as a QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
public class SimUserTest {

    /**
     * The test case class is abstract, so this subclass exists only to create it for MainActivity.
     */
    static final class MainScreen extends ActivityInstrumentationTestCase2<MainActivity> {
        MainScreen() {
            super(MainActivity.class);
        }
    }

    @Test
    public void tappingShowTokenOpensItsQrCode() throws Exception {
        AppHost host = new AppHost();
        MainScreen test = new MainScreen();
        // The instrumentation must be injected before getActivity, which uses it to start the
        // activity and wait for idle.
        test.injectInstrumentation(InstrumentationRegistry.getInstrumentation());
        MainActivity activity = test.getActivity();
        // View.VISIBLE is 0, so the condition holds once login_prod is invisible or gone; runUntil
        // is given a limit of 30000 and must return true.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.login_prod).getVisibility() != 0, 30000));

        SimUser.tapView(test, activity.findViewById(R.id.viewVodToken));
        // The tap is expected to have opened a dialog, and getLatestDialog returns the most recent
        // one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView qr = dialog.findViewById(R.id.qrView);
        assertTrue(host.runUntil(() -> qr.getDrawable() != null, 10000));
        // The QR bitmap placed in qrView is expected to be 500 pixels wide.
        assertEquals(500, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());

        SimUser.tapView(test, dialog.findViewById(R.id.done_button));
        // Tapping done_button must dismiss the dialog.
        assertTrue(!dialog.isShowing());
    }
}
