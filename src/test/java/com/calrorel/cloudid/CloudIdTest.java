/*
 * Robolectric tests of the cloud ID sign-in flows against a local server that is started before
 * each test. They cover token sign-in with channel lookup, loading the provider list, per-station
 * authorization, device activation by code, web and browser sign-in that end on a custom-scheme
 * redirect, and account queries, restores and new accounts made through AccountManagerHost. Flows
 * that finish on another thread or after a delay are awaited by polling loops that advance the
 * main looper, or by AppHost.runUntil with a timeout.
 */
package com.calrorel.cloudid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.calrorel.cloudid.accountservice.AccountManagerHost;
import com.calrorel.cloudid.accountservice.AppHost;
import com.calrorel.net.http.HttpTask;

import cloudid.server.CloudIdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, authZ and activation against the cloud ID stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudIdTest {

    /**
     * The endpoint passed to TokenAuthenticator.authenticate together with a token.
     */
    private static final String AUTH = "https://idp.cloudid.example/saml/module.php/accountservice/metadata/index.php";
    /**
     * %1$s is a positional format argument, a slot for the owner whose channels are asked for.
     */
    private static final String CHANNELS = "https://idp.cloudid.example/mediation/3/entitlements/owners/%1$s/channel";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // @Before runs before every test, so each test talks to a freshly started server.
        CloudIdServer.start();
    }

    @Test
    public void tokenSignInGivesTheUserAndChannelsOrTheServersError() throws Exception {
        // The user that authenticate returns is passed straight to populateChannels, which is
        // expected to fill channelLineup with one entry.
        CloudId.User user = TokenAuthenticator.populateChannels(CHANNELS, TokenAuthenticator.authenticate(AUTH, "a1b2c3d4e5f60718293a4b5c6d7e8f90"));
        assertEquals("100877", user.userId);
        assertEquals("guest@home.example", user.email);
        assertArrayEquals(new String[]{"PBS"}, user.channelLineup);

        // An unknown token is expected to give a User whose errorMessage joins the status code and
        // the server's message with a colon, not to throw.
        assertEquals("401:Unknown VOD token", TokenAuthenticator.authenticate(AUTH, "00").errorMessage);
    }

    @Test
    public void providerListIsLoadedFromTheDefaultUrl() throws Exception {
        // Called with no argument, so the list comes from the default URL; the test expects two
        // providers, the first featured and the second disabled.
        CloudId.Provider[] providers = CloudId.loadProviders();
        assertEquals(2, providers.length);
        assertEquals("idp.cloudid.example", providers[0].token);
        assertEquals("Home Cable", providers[0].name());
        assertEquals("home-cable", providers[0].mvpd.msoId);
        assertEquals("Home Networks", providers[0].programmer.name);
        assertTrue(providers[0].isFeatured);
        assertFalse(providers[1].isEnabled);
    }

    @Test
    public void authZAnswersPerStationAndAsksForSignInWithoutASession() throws Exception {
        CloudId.Config config = CloudId.getConfig(context);
        CloudId.User user = TokenAuthenticator.authenticate(AUTH, "0f1e2d3c4b5a69788796a5b4c3d2e1f0");
        // The same user is authorized per station: one station answers "OK" and another answers
        // the status "EI101", both read through authorization.hasStatus.
        assertTrue(CloudId.authZ(config, new CloudId.AuthZ.Args(user).stations("CNN")).authorization.hasStatus("OK"));
        assertTrue(CloudId.authZ(config, new CloudId.AuthZ.Args(user).stations("PBS")).authorization.hasStatus("EI101"));
        assertTrue(CloudId.checkAuthenticated(context, user));
        // Only the authZToken changes here, and that alone turns checkAuthenticated from true to
        // false.
        user.authZToken = "100234_expired";
        assertFalse(CloudId.checkAuthenticated(context, user));
    }

    @Test
    public void deviceActivationFinishesWithTheUserWhoEnteredTheCode() throws Exception {
        // The config travels to the activity in the intent's extras, which is why it is added
        // before the activity is built.
        Intent intent = CloudId.addConfigToIntent(new Intent(context, DefaultDeviceActivationActivity.class),
                new CloudId.Config().activationUrl("https://cloudid.example/activate"));
        // setup runs the activity through create, start and resume, which leads to an activation
        // code being shown.
        Activity activity = Robolectric.buildActivity(DefaultDeviceActivationActivity.class, intent).setup().get();
        TextView code = activity.findViewById(R.id.activation_code_txt);
        assertEquals("Go to https://cloudid.example/activate and enter this code:", ((TextView) activity.findViewById(R.id.activation_url_txt)).getText().toString());
        // Polls at most 500 times with 10 ms sleeps, about five seconds, while the code text stays
        // empty, idling the main looper so that results posted to it reach the view.
        for (int i = 0; i < 500 && code.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Plays the viewer entering the shown code elsewhere: the code and credentials are posted
        // synchronously before the activity's next poll.
        HttpTask.executeSync(HttpTask.createPost("https://cloudid.example/device-rendezvous/activate?code=" + code.getText()
                + "&email=viewer@home.example&password=tv-secret"));
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            // idleFor advances the main looper's clock by one second on each pass, so tasks posted
            // with a delay become due and run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The signed-in user comes back in the result intent, serialized under "cloudid-user".
        CloudId.User user = (CloudId.User) shadowOf(activity).getResultIntent().getSerializableExtra("cloudid-user");
        assertEquals("100234", user.userId);
        assertEquals("viewer@home.example", user.email);
        // The token starts with the user id followed by an underscore.
        assertTrue(user.authZToken.startsWith("100234_"));
    }

    @Test
    public void webSignInEndsOnTheUserSchemeUrl() {
        Intent intent = CloudId.addConfigToIntent(new Intent(context, AuthenticateWebActivity.class), new CloudId.Config()
                .client("accountservice").provider("idp.cloudid.example").environment(CloudId.Config.Environment.PRODUCTION));
        Activity activity = Robolectric.buildActivity(AuthenticateWebActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        // The web view's first load is the SSO service URL, which carries the service provider's
        // entity id as a query parameter.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://idp.cloudid.example/saml/saml2/idp/SSOService.php?spentityid="));
        // Passing the custom-scheme URL to the WebViewClient acts like the redirect at the end of
        // sign-in; uid "100877_s1" is expected to yield userId "100877", the part before the
        // underscore.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "synacorsdk://attributes?uid=100877_s1&email_address=guest@home.example");
        assertTrue(activity.isFinishing());
        CloudId.User user = (CloudId.User) shadowOf(activity).getResultIntent().getSerializableExtra("cloudid-user");
        assertEquals("100877", user.userId);
    }

    @Test
    @Config(shadows = AccountManagerHost.class)
    public void accountQueriesAndRestoresAnswerEachCallerOnce() throws Exception {
        AppHost host = new AppHost();
        Context context = RuntimeEnvironment.getApplication();
        // Adding a type that no authenticator in the manifest serves still leaves one registered
        // service.
        assertEquals(1, CloudId.getConfig(context).allowedAccountTypes("com.other.type").getRegisteredServices(context).size());

        // Feature checks fail for accounts whose type has no authenticator: one failure is heard.
        AccountManager.get(context).addAccountExplicitly(new Account("a", "com.other.type"), null, null);
        // Two accounts of the unserved type, so a feature check could fail once for each of them.
        AccountManager.get(context).addAccountExplicitly(new Account("b", "com.other.type"), null, null);
        List<String> heard = new ArrayList<>();
        CloudId.getAccounts(context, null, new CloudId.GetAccountsCallback() {
            public void onAccounts(List<Account> accounts) { heard.add("accounts"); }
            public void onFailed(Exception e) { heard.add("failed"); }
        });
        // runUntil waits for a second entry that should never come, so it returns after 3000 ms
        // and the list must hold exactly one "failed".
        host.runUntil(() -> heard.size() > 1, 3000);
        assertEquals(Collections.singletonList("failed"), heard);

        // A second restore while the first one's account query runs is answered too.
        AccountManager.get(context).addAccountExplicitly(new Account("ghost", "com.calrorel.cloudid.itv"), null, null);
        // The last active account is stored as the account name and type joined by "|".
        context.getSharedPreferences("com.calrorel.cloudid", Context.MODE_PRIVATE).edit().putString("last_active_account", "ghost|com.calrorel.cloudid.itv").commit();
        UserManager restoring = new UserManager(context);
        List<CloudId.User> restored = new ArrayList<>();
        // The two restoreUser calls are chained, so the second starts while the first may still be
        // waiting on its account query; both callbacks must run, once each.
        restoring.restoreUser((manager, user) -> restored.add(user)).restoreUser((manager, user) -> restored.add(user));
        assertTrue(host.runUntil(() -> restored.size() == 2, 5000));

        // With user storage allowed, the stored user is restored as the active user.
        context.getSharedPreferences("com.calrorel.cloudid", Context.MODE_PRIVATE).edit()
                .putString("last_active_user", CloudId.getUser("{\"uid\":\"100234\"}").toJsonString()).commit();
        UserManager stored = new UserManager(context).allowUserStorage(true);
        stored.restoreUser((manager, user) -> { });
        // getActiveUser is checked right after restoreUser with no waiting, so a stored user is
        // expected to be set synchronously when storage is allowed.
        assertEquals("100234", stored.getActiveUser().userId);
    }

    @Test
    @Config(shadows = AccountManagerHost.class)
    public void newWebAccountSignsInOnTheLoginPageAndIsAdded() throws Exception {
        AppHost host = new AppHost();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CloudId.User[] signedIn = new CloudId.User[1];
        CloudId.newAccount(caller, new CloudId.LoginCallback() {
            public void onLogin(CloudId.User user, Account account) {
                signedIn[0] = user;
            }

            public void onFailed(Exception e) {
            }
        }, new CloudId.AccountManagerArgs().accountType("com.calrorel.cloudid.web"), null);
        // newAccount goes through AccountManagerHost.addAccount, and the intent in the
        // authenticator's answer is started from the caller activity, so the test waits for that
        // web activity to appear.
        assertTrue(host.runUntil(() -> host.lastStarted() instanceof AuthenticateWebActivity, 30000));
        WebView webView = host.lastStarted().findViewById(R.id.webview);
        // The redirect's uid "100877_s3" differs from the one used by the other web test, which
        // lets the user data check below tell this sign-in apart.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "synacorsdk://attributes?uid=100877_s3&email_address=guest@home.example");
        assertTrue(host.runUntil(() -> signedIn[0] != null, 30000));
        assertEquals("100877", signedIn[0].userId);
        // The added account is named by the user's email and has the requested web type.
        assertEquals(new Account("guest@home.example", "com.calrorel.cloudid.web"), signedIn[0].getAccount());
        // The account's user data keeps the full string, session suffix included, while userId has
        // only the part before the underscore.
        assertTrue(AccountManager.get(context).getUserData(signedIn[0].getAccount(), "cloudid-user-string").contains("100877_s3"));
    }

    @Test
    public void browserSsoDeepLinkIsHandedToTheWaitingSignIn() {
        CloudId.User[] received = new CloudId.User[1];
        // The receiver listens on the local broadcast action "cloudid-user", where the capture
        // activity is expected to send the user.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received[0] = (CloudId.User) intent.getSerializableExtra("cloudid-user");
            }
        }, new IntentFilter("cloudid-user"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("synacorsdk://attributes?uid=100234_s2&zipcode=10001"));
        // The deep link is the intent the activity is launched with, as a browser would deliver
        // it.
        Activity activity = Robolectric.buildActivity(BrowserSSOCaptureActivity.class, link).setup().get();
        // Idling the main looper delivers the local broadcast before the asserts read received[0].
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100234", received[0].userId);
        // The zipcode query parameter is expected to become postalCode.
        assertEquals("10001", received[0].postalCode);
        // The activity is finishing only after a further second of main looper time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
