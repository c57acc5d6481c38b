/*
 * Stand-in for Android's account manager service, which Robolectric does not run: it reports the
 * authenticators the manifest registers, with the label and icons their XML gives, and
 * addAccount, getAuthToken, getAuthTokenByFeatures and hasFeatures go to the one registered for
 * the account type, as on a device; the tokens they return are kept. With no account of the type,
 * the authenticator adds one first. An answer that holds an intent is started from the caller's
 * activity, and the bundle that activity sets before it finishes is the caller's result.
 */
package com.calrorel.cloudid.accountservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(AccountManager.class)
public class AccountManagerHost extends ShadowAccountManager {

    /**
     * One request to the authenticator binder, made with the response object the authenticator
     * must answer through.
     */
    private interface Call {
        void send(IAccountAuthenticatorResponse response) throws Exception;
    }

    /**
     * The background body of a request; start turns a throw into a failed future.
     */
    private interface Task<T> {
        T run() throws Exception;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features, Activity activity,
            Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(callback, () -> {
            IAccountAuthenticator authenticator = authenticator(accountType);
            Account account = null;
            for (Account candidate : getAccountsByType(accountType)) {
                // The account == null test short-circuits, so once a candidate has matched, no
                // later one is asked; each check is a blocking call made without an activity.
                if (account == null && call(null, r -> authenticator.hasFeatures(r, candidate, features)).getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    account = candidate;
                }
            }
            if (account == null) {
                // The add gets the caller's activity so that a sign-in screen the authenticator
                // asks for can be started.
                Bundle added = call(activity, r -> authenticator.addAccount(r, accountType, authTokenType, features, options(addAccountOptions)));
                // An add that signed in on its own screen already holds the token.
                if (added.getString(AccountManager.KEY_AUTHTOKEN) != null) return added;
                // The added bundle names the new account, and the token is then fetched for it.
                account = new Account(added.getString(AccountManager.KEY_ACCOUNT_NAME), accountType);
            }
            // A final copy is needed because the lambda below cannot capture the reassigned
            // account variable.
            Account target = account;
            return cache(authTokenType, call(activity, r -> authenticator.getAuthToken(r, target, authTokenType, options(getAuthTokenOptions))));
        });
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(callback, () -> {
            IAccountAuthenticator authenticator = authenticator(account.type);
            // No feature check or add happens here; the token is asked for the given account
            // directly.
            return cache(authTokenType, call(activity, r -> authenticator.getAuthToken(r, account, authTokenType, options(options))));
        });
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle addAccountOptions,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(callback, () -> {
            IAccountAuthenticator authenticator = authenticator(accountType);
            // The add result is returned as it is and is not passed to cache.
            return call(activity, r -> authenticator.addAccount(r, accountType, authTokenType, requiredFeatures, options(addAccountOptions)));
        });
    }

    /** Keeps the token the authenticator returns under the requested type, as the system does. */
    private Bundle cache(String authTokenType, Bundle result) {
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token != null) {
            // The account is rebuilt from the result's name and type keys rather than from the
            // request, so it names whatever account the authenticator answered for.
            setAuthToken(new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE)), authTokenType, token);
        }
        return result;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Boolean> hasFeatures(Account account, String[] features, AccountManagerCallback<Boolean> callback, Handler handler) {
        return start(callback, () -> {
            IAccountAuthenticator authenticator = authenticator(account.type);
            // Asked without an activity; a result with no boolean key reads as false.
            return call(null, r -> authenticator.hasFeatures(r, account, features)).getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
        });
    }

    private static Bundle options(Bundle options) {
        // Authenticators are always handed a bundle, an empty one in place of null.
        return options != null ? options : new Bundle();
    }

    @Implementation
    @Override
    protected AuthenticatorDescription[] getAuthenticatorTypes() {
        // The LinkedHashMap keeps the order in which the package manager resolved the services.
        return registered().keySet().toArray(new AuthenticatorDescription[0]);
    }

    /** Each account type, with the label and icons its XML gives, to its authenticator service, as the manifest registers them. */
    private static Map<AuthenticatorDescription, String> registered() {
        Context context = RuntimeEnvironment.getApplication();
        Map<AuthenticatorDescription, String> services = new LinkedHashMap<>();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        // Only services of this package that handle the authenticator intent are found, with their
        // meta-data loaded so the XML resource id can be read.
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = context.getResources().getXml(info.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
            try {
                // Advances to the first start tag, the root element, whose attributes are read
                // next.
                while (xml.next() != XmlPullParser.START_TAG) { }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String android = "http://schemas.android.com/apk/res/android";
            // Attributes missing from the XML read as 0, and the last 0 means no preferences
            // resource.
            services.put(new AuthenticatorDescription(xml.getAttributeValue(android, "accountType"), context.getPackageName(), xml.getAttributeResourceValue(android, "label", 0),
                    xml.getAttributeResourceValue(android, "icon", 0), xml.getAttributeResourceValue(android, "smallIcon", 0), 0), info.serviceInfo.name);
        }
        return services;
    }

    /** Binds the authenticator service for the type on the main thread, as the system would. */
    private static IAccountAuthenticator authenticator(String accountType) throws Exception {
        // newKey makes a description holding only the type, and the lookup finds the full entry
        // because AuthenticatorDescription equality goes by type alone.
        String service = registered().get(AuthenticatorDescription.newKey(accountType));
        // An unknown type fails the request with this exception, which reaches the caller through
        // the future.
        if (service == null) throw new AuthenticatorException("No authenticator for " + accountType);
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(service);
        // setupService builds and creates a new service instance on each call, and onBind is run
        // on the main thread.
        return onMain(() -> IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(type).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))));
    }

    /** Components run on the main thread, as on a device; the caller waits for the answer. */
    private static <T> T onMain(Callable<T> work) throws Exception {
        // The main looper has to be run by another thread while this waits, or the task never runs
        // and get gives up with a TimeoutException after 30 seconds.
        FutureTask<T> task = new FutureTask<>(work);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped so that the authenticator's own exception reaches the caller.
            throw (Exception) e.getCause();
        }
    }

    /**
     * An answer that holds an intent is started from the caller's activity, when there is one, and
     * the bundle that the started activity answers with is the result.
     */
    private static Bundle call(Activity activity, Call call) throws Exception {
        // A queue is used because one response can answer twice: first with an intent, then again
        // when the activity that intent started finishes.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // An error is queued as an exception, which call then throws.
                results.add(new AuthenticatorException(errorMessage));
            }
        };
        // This returns once send returns, not once the answer is in, so the answer is awaited on
        // the queue below.
        onMain(() -> {
            call.send(response);
            return null;
        });
        // No answer within 30 seconds leaves null, which is turned into an exception further down.
        Object result = results.poll(30, TimeUnit.SECONDS);
        // Without an activity, for example in a feature check, a bundle that holds an intent is
        // returned to the caller as it is.
        if (result instanceof Bundle && ((Bundle) result).containsKey(AccountManager.KEY_INTENT) && activity != null) {
            Intent intent = ((Bundle) result).getParcelable(AccountManager.KEY_INTENT);
            onMain(() -> {
                activity.startActivity(intent);
                return null;
            });
            // The longer wait leaves time for the sign-in screen that was just started to answer.
            result = results.poll(10, TimeUnit.MINUTES);
        }
        if (result instanceof Exception) throw (Exception) result;
        if (result == null) throw new AuthenticatorException("No answer from the authenticator");
        return (Bundle) result;
    }

    private static <T> AccountManagerFuture<T> start(AccountManagerCallback<T> callback, Task<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // The future adapts the CompletableFuture to AccountManagerFuture, turning every failure
        // into AuthenticatorException.
        AccountManagerFuture<T> future = new AccountManagerFuture<T>() {
            public boolean cancel(boolean mayInterruptIfRunning) { return result.cancel(mayInterruptIfRunning); }
            public boolean isCancelled() { return result.isCancelled(); }
            public boolean isDone() { return result.isDone(); }
            // Waiting with no timeout given still gives up after 30 seconds.
            public T getResult() throws AuthenticatorException { return getResult(30, TimeUnit.SECONDS); }
            public T getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
                try {
                    return result.get(timeout, unit);
                } catch (Exception e) {
                    // The cause of an ExecutionException is unwrapped, while a timeout or an
                    // interruption is wrapped as it is.
                    throw new AuthenticatorException(e instanceof ExecutionException ? e.getCause() : e);
                }
            }
        };
        // Each request runs on a new thread, so the caller can keep running the main looper while
        // the request posts work to it.
        new Thread(() -> {
            try {
                result.complete(task.run());
            } catch (Throwable t) {
                // Throwable is caught so that errors as well as exceptions fail the future rather
                // than leaving it waiting.
                result.completeExceptionally(t);
            }
            // The callback runs on the main looper after the future completes, whether it
            // succeeded or failed.
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.run(future));
        }).start();
        return future;
    }
}
