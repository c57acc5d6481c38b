/*
 * Drives the interactive CloudId sign-in for the account manager by opening the login URL either
 * in a Chrome Custom Tab or in an embedded WebView. In the Custom Tab path, a local broadcast
 * receiver waits for a "cloudid-user" broadcast and stores the user, and onResume finishes with
 * that user once it is present. In the WebView path, the inner client checks each navigation for a
 * URL with the user scheme and finishes as soon as one parses into a user; other non-http links
 * are handed to outside apps. Both paths end in finishWithUser, which passes the user through
 * onCompleteLogin before setting the authenticator result.
 */
package com.calrorel.cloudid;

import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calrorel.utils.RegEx;

import java.util.List;

@SuppressWarnings("deprecation")
public class AuthenticateWebActivity extends AccountAuthenticatorActivity {

	private static final String ACTIVITY_VIEW_LAYOUT = "activity_web_authenticate";
	private static final String CHROME_PACKAGE = "com.android.chrome";
	private static final String SERVICE_ACTION = "android.support.customtabs.action.CustomTabsService";
	private static final String USER_SCHEME = "synacorsdk:";
	private CloudId.User mReceivedUser;
	private BroadcastReceiver mUserReceiver;
	private WebView mWebView;

	private static boolean isChromeCustomTabsSupported(Context context) {

		// Asks only for a Custom Tabs service inside the Chrome package, so other browsers that
		// offer the service do not count; a non-empty result means Chrome can host the tab.
		Intent serviceIntent = new Intent(SERVICE_ACTION);
		serviceIntent.setPackage(CHROME_PACKAGE);
		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		return (null != resolveInfos) && !resolveInfos.isEmpty();
	}

	@SuppressLint("NewApi")
	private static void clearCookies(Context context) {
		// From API 22, cookies are removed through CookieManager and flushed to storage; older
		// releases need CookieSyncManager started around the removal and synced afterwards so the
		// deletion is persisted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
		else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The subclass hook may change the config before browserSSO and the login URL are read
		// below.
		final CloudId.Config config = onPrepareLogin(CloudId.getConfig(this));
		CustomTabsIntent customTabsIntent;

		// Custom Tabs are used only when the config asks for browser SSO and Chrome offers the
		// service; in every other case the embedded WebView is used.
		if (config.browserSSO && isChromeCustomTabsSupported(this)) {
			//Using the chrome tabs feature
			setContentView(R.layout.activity_web_authenticate_browser_sso);
			// The tab hides its title, and its URL bar hides as the page scrolls.
			customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(false).enableUrlBarHiding().build();
			loginChromeTab(this, config, customTabsIntent);
		}
		else {
			//Use the normal WebView
			int rsrcId = getResources().getIdentifier(ACTIVITY_VIEW_LAYOUT, "layout", getPackageName());
			// The layout is found by name at run time in the app's own package, so an app can
			// supply its own layout with that name; it must contain a WebView with the webview id.
			setContentView(rsrcId);
			mWebView = (WebView) findViewById(R.id.webview);
			// The custom client keeps the view hidden while pages load and intercepts user-scheme
			// URLs.
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.setBackgroundColor(Color.TRANSPARENT);
			WebSettings settings = mWebView.getSettings();
			applyCustomWebViewSettings(settings);

			// Cookies are cleared before the first load, so a stored session from an earlier login
			// is not reused by the login page.
			clearCookies(this);
			mWebView.loadUrl(config.getLoginUrl());
		}

	}

	/**
	 * Overridable hook; the default turns on JavaScript and DOM storage for the login page and
	 * turns off saving of form data.
	 */
	protected void applyCustomWebViewSettings(WebSettings settings) {

		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		settings.setSaveFormData(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// In the Custom Tab path the user comes back here after the tab; if the broadcast has
		// already delivered a user, the activity finishes with it, and otherwise it stays open.
		checkForChromeTabFinish();
	}

	/**
	 * The receiver unregisters itself after the first "cloudid-user" broadcast, even when no user
	 * could be read from it; only a non-null user is kept for onResume.
	 */
	private void loginChromeTab(final Activity activity, CloudId.Config config, CustomTabsIntent customTabsIntent) {
		// Verify the support of the chrome custom tabs feature
		if (isChromeCustomTabsSupported(activity)) {
			// Create a broadcast receiver to process cloudid-user action
			mUserReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					String action = intent.getAction();
					if (CloudId.ACTION_CLOUDID_USER.contentEquals(action)) {

						CloudId.User user = CloudId.getUser(intent);
						if (user != null) {
							mReceivedUser = user;
						}
						//unregister
						LocalBroadcastManager.getInstance(activity).unregisterReceiver(mUserReceiver);
					}
				}
			};

			// Register the cloudid-user broadcast receiver
			LocalBroadcastManager.getInstance(activity).registerReceiver(mUserReceiver, new IntentFilter(CloudId.ACTION_CLOUDID_USER));

			// Fire off that url
			String url = config.getLoginUrl();
			// setFlags replaces any flags already on the intent; NO_HISTORY keeps the tab's
			// activity out of the back stack once the user leaves it.
			customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			customTabsIntent.launchUrl(activity, Uri.parse(url));
		}
	}

	@Override
	protected void onDestroy() {
		// A login left without a user broadcast still releases its receiver.
		if (mUserReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mUserReceiver);
		}
		super.onDestroy();
	}

	private void checkForChromeTabFinish() {
		if (mReceivedUser != null) {
			finishWithUser(mReceivedUser);
		}
	}

    /**
     * All flows when authentication is successful must have valid response
     * information in the user.
     */
    public void finishWithUser(CloudId.User user) {
        // The result is set before finish so that the account manager caller receives the user
        // returned by onCompleteLogin when the activity closes.
        CloudId.setAccountAuthenticatorResult(this, onCompleteLogin(user));
        finish();
    }

    /**
     * Subclass hook that can adjust the config before login starts; the default returns it
     * unchanged.
     */
    protected CloudId.Config onPrepareLogin(CloudId.Config config) {
        return config;
    }

    /**
     * Subclass hook that can adjust the user before it becomes the result; the default returns it
     * unchanged.
     */
    protected CloudId.User onCompleteLogin(CloudId.User user) {
        return user;
    }

    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        // Only http and https URLs load in the WebView. Any other URL is either a user-scheme URL
        // that finishes the activity, or is opened with ACTION_VIEW in another app (for example a
        // mailto: link). Exceptions such as no app handling the scheme are swallowed, and true is
        // returned so the WebView never tries to load it itself.
        boolean urlIsNormalPage = (RegEx.matches("^https?://", url) != null);
        if (!urlIsNormalPage) {
            try {
                if (!tryFinishForUserOnUrl(url)) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
            catch (Exception e) {}
            return true;
        }
        return false;
    }

    private boolean isCloudIdUserDataUrl(String url) {
        return (RegEx.matches("^" + USER_SCHEME, url) != null);
    }

    private boolean tryFinishForUserOnUrl(String url) {
        // The isFinishing check keeps a repeated URL from finishing twice. For example,
        // onPageStarted and onPageFinished both see the same synacorsdk: URL, and only the first
        // call finishes; the second returns false.
        if (isCloudIdUserDataUrl(url) && !isFinishing()) { // ignore as soon as we're finishing
            CloudId.User potentialUser = CloudId.getUser(url);
            if (potentialUser != null) {
                finishWithUser(potentialUser);
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the WebView while each page loads and shows it one second after an http page finishes,
     * so redirects and the user-scheme hand-off are not visible.
     */
    private class WebViewClient extends android.webkit.WebViewClient {

        private final Handler mDelayHandler = new Handler();
        private WebView mWebView;
        /**
         * Shows the view that was saved in onPageFinished; it does nothing before any page has
         * finished.
         */
        private final Runnable mDisplayRunnable = new Runnable() {

            @Override
            public void run() {
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        };

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onShouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start hides the view and cancels any pending reveal, so a chain of
            // redirects stays hidden until one page finishes and no new page starts within one
            // second.
            tryFinishForUserOnUrl(url);
            view.setVisibility(View.INVISIBLE);
            mDelayHandler.removeCallbacks(mDisplayRunnable);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!tryFinishForUserOnUrl(url)) {
                // Only pages whose URL starts with http are revealed, one second after they
                // finish; a page that starts in the meantime cancels the reveal in onPageStarted.
                boolean urlIsNormalPage = (RegEx.firstMatch("^http.*", url) != null);
                if (urlIsNormalPage) {
                    mWebView = view;
                    mDelayHandler.postDelayed(mDisplayRunnable, 1000);
                }
            }
        }
    }
}
