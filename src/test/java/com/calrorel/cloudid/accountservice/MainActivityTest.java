/*
 * Drives MainActivity end to end under Robolectric. Each test builds an AppHost first, so
 * CloudIdServer is running and this app's binds resolve. It then builds the activity and pumps the
 * host with runUntil until a view state shows that the asynchronous sign-in, logout, custom token
 * or account picker flow has finished, waiting at most 30 seconds each time. The assertions that
 * follow read the activity's views, or the latest dialog, as they stand when the wait returned.
 * The screen test prints the view tree with describe and renders it to a PNG before asserting, so
 * a failed run still leaves both behind.
 */
package com.calrorel.cloudid.accountservice;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrorel.cloudid.accountservice.remote.AuthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as the launcher does, with the stand-ins running: the screen signs in with the
 * TV's VOD token and shows the account's token and channels. Prints what the screen shows and
 * saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AccountManagerHost.class, qualifiers = "w960dp-h540dp-land")
public class MainActivityTest {

    @Test
    public void startSignsInWithTheTvTokenAndShowsChannels() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView channels = activity.findViewById(R.id.channelList);
        TextView authZ = activity.findViewById(R.id.authztoken);
        View progress = activity.findViewById(R.id.progress);
        // The progress view leaving VISIBLE is taken as the end of sign-in; the result is kept in
        // shown so that the dump and the screenshot still run before it is asserted.
        boolean shown = host.runUntil(() -> progress.getVisibility() != View.VISIBLE, 30000);

        View root = activity.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        describe(root, screen);
        System.out.println("---- screen ----\n" + screen + "----------------");
        // An EXACTLY measure and a layout at 1280 by 720 size the tree to match the bitmap below,
        // apart from the w960dp-h540dp qualifiers in the config.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there or
        // opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue("screen: " + screen, shown);
        assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
        // The token begins with 100234_, the same account name the picker test later shows for the
        // signed-in account.
        assertTrue(authZ.getText().toString().startsWith("100234_"));
        assertEquals(3, channels.getAdapter().getCount());
        assertEquals("CNN", channels.getAdapter().getItem(1));
        assertEquals("0f1e2d3c4b5a69788796a5b4c3d2e1f0", ((TextView) activity.findViewById(R.id.vodtoken)).getText().toString());
    }

    @Test
    public void logoutRemovesTheAccountAndOffersLogin() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View login = activity.findViewById(R.id.login_prod);
        // login_prod going GONE shows the activity holds a signed-in account before the logout
        // message is sent.
        assertTrue(host.runUntil(() -> login.getVisibility() == View.GONE, 30000));
        // A logout request without a reply target is served and leaves the service answering.
        new Messenger(host.bind(AuthService.getServiceForPackageName(activity.getPackageName()))).send(Message.obtain(null, 2));
        // The service removes the account from AccountManager, shadowed here by
        // AccountManagerHost, on its own, before the screen is touched.
        assertTrue(host.runUntil(() -> AccountManager.get(activity).getAccounts().length == 0, 30000));

        // The click comes after the account is already gone, so the activity lands in its
        // no-account state, with the login button shown and the error text checked below.
        activity.findViewById(R.id.logout).performClick();
        assertTrue(host.runUntil(() -> login.getVisibility() == View.VISIBLE, 30000));
        assertEquals("No logged in account.", ((TextView) activity.findViewById(R.id.error_txt)).getText().toString());
        assertEquals(0, AccountManager.get(activity).getAccounts().length);
    }

    @Test
    public void customTokenSignsInAsItsUser() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView authZ = activity.findViewById(R.id.authztoken);
        assertTrue(host.runUntil(() -> authZ.getText().toString().startsWith("100234_"), 30000));

        activity.findViewById(R.id.customizeVodToken).performClick();
        // A condition that is never true makes runUntil just pump the looper and started
        // components for 200 ms, so the dialog opened by the click exists by then.
        host.runUntil(() -> false, 200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clearing first leaves only the appended text in the field, including its leading space
        // and trailing newline.
        dialog.findViewById(R.id.clearButton).performClick();
        ((EditText) dialog.findViewById(R.id.token_txt)).append(" a1b2c3d4 e5f60718293a4b5c6d7e8f90\n");
        dialog.findViewById(R.id.applyButton).performClick();
        // The wait needs the prefix to change from 100234_ to 100877_, so it ends only once the
        // custom token's sign-in has replaced the first one.
        assertTrue("authZ: " + authZ.getText(), host.runUntil(() -> authZ.getText().toString().startsWith("100877_"), 30000));
        ListView channels = activity.findViewById(R.id.channelList);
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals("PBS", channels.getAdapter().getItem(0));
    }

    @Test
    public void pickerOffersTheSignedInAccountWhenNoUserIsRestored() throws Exception {
        AppHost host = new AppHost();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView firstAuthZ = first.findViewById(R.id.authztoken);
        assertTrue(host.runUntil(() -> firstAuthZ.getText().toString().startsWith("100234_"), 30000));
        // Clearing this preferences file removes what a new activity would restore, while the
        // account stays in AccountManager, so the next activity has to ask through the picker.
        first.getSharedPreferences("com.calrorel.cloudid", Context.MODE_PRIVATE).edit().clear().commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getLatestDialog is null until some dialog has been created, hence the check before
        // isShowing.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // getView with a null convertView builds a fresh row, so its fields can be read without
        // the ListView being laid out.
        View row = accounts.getAdapter().getView(0, null, accounts);
        assertEquals("Account Service", ((TextView) row.findViewById(R.id.type_txt)).getText().toString());
        assertEquals("100234", ((TextView) row.findViewById(R.id.name_txt)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.icon_view)).getDrawable());

        // Clicking position 0 goes to the list's item click listener, the same as the user
        // choosing that account.
        accounts.performItemClick(row, 0, 0);
        TextView authZ = activity.findViewById(R.id.authztoken);
        assertTrue(host.runUntil(() -> authZ.getText().toString().startsWith("100234_"), 30000));
    }

    /**
     * Appends one line for each visible TextView that has text, and one indented line per item of
     * a visible ListView with an adapter, whose child views are then not walked; a view that is
     * not VISIBLE hides its whole subtree.
     */
    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) out.append("  item: ").append(list.getAdapter().getItem(i)).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
