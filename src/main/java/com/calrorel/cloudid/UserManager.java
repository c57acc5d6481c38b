/*
 * Tracks the app's active CloudId user, restoring, choosing, activating and logging it out by
 * combining CloudId's Android account list with lookups against AccountInfoService components
 * registered per account type. The login flows share mIsLoggingInUser and
 * mPendingAuthenticateUserCallbacks. activateUser queues its callback and starts a login only when
 * none is running, and finalizeActivate later sets the user, answers every queued callback, clears
 * the queue and releases the flag. Every change of the active user goes through setLoggedInUser,
 * which can persist the last active account (and, when allowed, the user as JSON) in private
 * SharedPreferences and then notifies the change listeners.
 */
package com.calrorel.cloudid;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calrorel.rxandroid.Result;
import com.calrorel.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class UserManager {
    //region fields

    private static final String SHAREDPREF_NAME = "com.calrorel.cloudid";
    /**
     * Keys in the private preferences file: the account is stored as "name|type" and the user as
     * JSON, the latter only while user storage is allowed.
     */
    private static final String SHAREDPREF_LASTACTIVEACCOUNT = "last_active_account";
    private static final String SHAREDPREF_LASTACTIVEUSER = "last_active_user";

    public interface InitCallback {
        void onInit(UserManager userManager);
    }

    public interface AuthenticateUserCallback {
        void onUser(UserManager userManager, CloudId.User user);
    }

    /**
     * In this class's purge methods exactly one argument is non-null: the kept accounts on
     * success, the error on failure.
     */
    public interface PurgeUnauthenticatedCallback {
        // Leverage reactive error callback
        void onComplete(List<Account> goodAccounts, Throwable error);
    }

    /**
     * Called with either the account list or the error from the subscription, never both.
     */
    public interface GetAccountsCallback {
        void onResult(UserManager userManager, List<Account> accounts);
        void onError(Throwable error);
    }

    /**
     * Called with either the de-duplicated user list or the error from the merged lookups.
     */
    public interface GetUsersCallback {
        void onResult(UserManager userManager, List<CloudId.User> users);
        void onError(Throwable error);
    }


    /**
     * Immutable holder for the request code, result code and intent of an activity result.
     */
    private static final class ActivityResult {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * Used for preferences, account queries and service lookups; when it is an Activity,
     * restoreUser can fall back to an interactive login.
     */
    private Context mContext;
    /**
     * Collects the purge, lookup and selector subscriptions so dispose() can cancel them; once
     * disposed, any later subscription added here is disposed at once.
     */
    private CompositeDisposable mDisposeBag = new CompositeDisposable();
    /**
     * Replaced only through setLoggedInUser; null means no user is active.
     */
    private CloudId.User mActiveUser;
    /**
     * Each entry pairs an account type with a service component, and several entries may share one
     * type; lookups are built from the whole list or from the subset for one type.
     */
    private List<AccountInfoService.Lookup.RegisteredService> mRegisteredServices;
    /**
     * Guards against overlapping login flows: set when restoreUser or activateUser starts one,
     * cleared by finalizeActivate, by restoreUser's own completion paths and by
     * cancelLoginProcess.
     */
    private boolean mIsLoggingInUser = false;

    /**
     * Callbacks waiting for the running login; finalizeActivate answers each once and then empties
     * the list.
     */
    private final List<AuthenticateUserCallback> mPendingAuthenticateUserCallbacks = new ArrayList<>();
    /**
     * Called on every setLoggedInUser, with null when the user is cleared and again even if the
     * same user is set.
     */
    private final List<AuthenticateUserCallback> mOnUserChangedListeners = new ArrayList<>();
    /**
     * Kept free of duplicates by addUniqueAccountType and passed as an array to
     * CloudId.getAccounts as the type filter.
     */
    private List<String> mAllowedAccountTypes = new ArrayList<>();

    // Only allow the saving/restoring of the user if he's explicitily told to do so
    // This is due to the potential sensitive nature of some of the user data
    private boolean mAllowUserStorage = false;

    //endregion

    //region constructor

    public UserManager(Context context) {
        // Must be assigned before the config is read, because initRegisteredServicesFromConfig
        // reads through mContext.
        this.mContext = context;
        initRegisteredServicesFromConfig();
    }

    private void initRegisteredServicesFromConfig() {
        // Any exception here leaves mRegisteredServices as an empty list, so it is never null
        // afterwards and the three-argument allowedAccountType can always append to it.
        try {
            CloudId.Config cfg = CloudId.getConfig(mContext);
            this.mRegisteredServices = cfg.getRegisteredServices(mContext);
            // Runs only when the config was read, so the config's account type becomes the first
            // allowed type.
            allowedAccountType(cfg.accountType);
        } catch(Exception ex) {
            // No config/manifest
            this.mRegisteredServices = new ArrayList<>();
        }
    }

    /**
     * Matches on account type alone; the account name is ignored.
     */
    private boolean isRegisteredAccount(Account account) {
        for(AccountInfoService.Lookup.RegisteredService rs : mRegisteredServices) {
            if(rs.accountType.contentEquals(account.type)) {
                return true;
            }
        }

        return false;
    }

    public void dispose() {
        mDisposeBag.dispose();
    }

    /***
     * Identifies whether you want the user to be saved and restorable
     * If this is enabled, user data will be serialized and stored in shared preferences
     * This data will be restored automatically in your call to restoreUser()
     * Caution: If you are storing sensitive data in your User, you might not want store it in plain text.
     */
    public UserManager allowUserStorage(boolean allow) {
        this.mAllowUserStorage = allow;
        return this;
    }

    /**
     * Linear scan with content equality, so adding a type that is already present leaves the list
     * unchanged.
     */
    private void addUniqueAccountType(String accountType) {
        for(String s : mAllowedAccountTypes) {
            if(s.contentEquals(accountType))
                return;
        }

        mAllowedAccountTypes.add(accountType);
    }

    @Deprecated
    public UserManager allowedAccountTypes(String[] accountTypes) {

        // Each entry goes through the same duplicate check, so repeated types in the array are
        // kept once.
        for(String s : accountTypes) {
            allowedAccountType(s);
        }

        return this;
    }

    public UserManager allowedAccountType(String accountType) {
        addUniqueAccountType(accountType);

        return this;
    }

    public UserManager allowedAccountType(String accountType, String knownOwnerPackageName) {
        // Uses the default AccountInfoService class name inside the owner package.
        return allowedAccountType(accountType, knownOwnerPackageName, AccountInfoService.DEFAULT_CLASS_NAME);
    }

    /**
     * Unlike the account type, the service entry is appended without a duplicate check, so
     * registering the same pair twice yields two entries.
     */
    public UserManager allowedAccountType(String accountType, String knownOwnerPackageName, String accountInfoServiceClassName) {
        // Add the account type to our list
        addUniqueAccountType(accountType);

        // Register the AccountInfoService of the provided package (owner) for this account type
        mRegisteredServices.add(new AccountInfoService.Lookup.RegisteredService(accountType, new ComponentName(knownOwnerPackageName, accountInfoServiceClassName)));

        return this;
    }

    /**
     * Returns a new list, empty when no registered service has this type.
     */
    private List<AccountInfoService.Lookup.RegisteredService> getRegisteredServicesFor(String accountType) {
        ArrayList<AccountInfoService.Lookup.RegisteredService> r = new ArrayList<>();
        for(AccountInfoService.Lookup.RegisteredService rs : mRegisteredServices) {
            if(rs.accountType.contentEquals(accountType)) {
                r.add(rs);
            }
        }

        return r;
    }

    /**
     * Checks every registered account and reports the ones the lookup keeps, or the error.
     */
    public void purgeUnauthenticatedAccounts(PurgeUnauthenticatedCallback callback) {
        AccountInfoService.Lookup lookup = new AccountInfoService.Lookup(mRegisteredServices);

        mDisposeBag.add(
                lookup.purgeAccountsIfUnauthenticated(mContext).subscribe(
                        accounts -> {
                            callback.onComplete(accounts, null);
                        },
                        err -> {
                            callback.onComplete(null, err);
                        }
                )
        );
    }

    /**
     * The callback's user argument is inverted: null when the active user is still authenticated
     * or none is active, and the dropped user when its account no longer passes the purge.
     */
    public void checkAuthenticated(AuthenticateUserCallback callback) {
        CloudId.User user = getActiveUser();
        if(user != null) {
            final Account account = user.getAccount();

            // Keep the user only if its account is among the accounts returned by the purge
            purgeUnauthenticatedAccount(account, (purgedAccounts, error) -> {
                boolean isAuthenticated = false;

                // Example: active account bob/T with purge result [bob/T] keeps the user, rewrites
                // the stored account and fires listeners; a result of [] clears the user and the
                // preferences and hands bob's user to the callback.
                // A failed purge gives no accounts, so the user is dropped as unauthenticated.
                for(Account a : purgedAccounts != null ? purgedAccounts : new ArrayList<Account>()) {
                    if(account.name.contentEquals(a.name) && account.type.contentEquals(a.type)) {
                        isAuthenticated = true;
                        break;
                    }
                }

                if(isAuthenticated) {
                    setLoggedInUser(user, true);
                    callback.onUser(this, null);
                } else {
                    setLoggedInUser(null, true);
                    callback.onUser(this, user);
                }
            });
        } else {
            callback.onUser(this, null);
        }
    }

    /**
     * Same as purgeUnauthenticatedAccounts but checks only the given account.
     */
    private void purgeUnauthenticatedAccount(Account account, PurgeUnauthenticatedCallback callback) {
        AccountInfoService.Lookup lookup = new AccountInfoService.Lookup(mRegisteredServices);

        mDisposeBag.add(
                lookup.purgeAccountIfUnauthenticated(mContext, account).subscribe(
                        accounts -> {
                            callback.onComplete(accounts, null);
                        },
                        err -> {
                            callback.onComplete(null, err);
                        }
                )
        );
    }

    public boolean hasActiveUser() {
        return mActiveUser != null;
    }

    public CloudId.User getActiveUser() {
        return mActiveUser;
    }

    /**
     * Example: name "bob" and type "T" become "bob|T"; deserializeAccount splits on the escaped
     * pipe to rebuild them.
     */
    private static String serializeAccount(Account account) {
        return account.name + "|" + account.type;
    }

    private static Account deserializeAccount(String serializedAccount) {
        Account r;

        // A blank stored value means no account, so null is returned instead of splitting.
        if(StringUtils.isBlank(serializedAccount)) {
            r = null;
        } else {
            String[] accountSplit = serializedAccount.split("\\|");
            r = new Account(accountSplit[0], accountSplit[1]);
        }

        return r;
    }

    /**
     * storeLastActive is false only when restoreUser revives a user, so the stored record is not
     * rewritten; listeners are notified in both cases.
     */
    private void setLoggedInUser(CloudId.User user, boolean storeLastActive) {
        mActiveUser = user;

        if (storeLastActive) {
            storeLastActiveAccount(user);
        }

        for(AuthenticateUserCallback callback : mOnUserChangedListeners) {
            callback.onUser(this, mActiveUser);
        }
    }

    /**
     * A null user, or one without an account, clears the whole preferences file and so drops both
     * stored keys at once.
     */
    private void storeLastActiveAccount(CloudId.User user) {
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);

        if (user == null || user.getAccount() == null) {
            prefs.edit().clear().apply();
        } else {
            Account a = user.getAccount();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SHAREDPREF_LASTACTIVEACCOUNT, serializeAccount(a));

            // The JSON copy is written only when user storage was allowed; the account key is
            // written regardless.
            if (mAllowUserStorage) {
                editor.putString(SHAREDPREF_LASTACTIVEUSER, user.toJsonString());
            }
            editor.apply();
        }
    }

    /**
     * Returns null when the key is missing or its value is null; otherwise the JSON is parsed by
     * CloudId.getUser.
     */
    private CloudId.User getLastActiveUser() {
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        CloudId.User u = null;

        if (prefs.contains(SHAREDPREF_LASTACTIVEUSER)) {
            String serializedUser = prefs.getString(SHAREDPREF_LASTACTIVEUSER, null);
            if (serializedUser != null) {
                u = CloudId.getUser(serializedUser);
            }
        }

        return u;
    }

    /**
     * Returns null when nothing was stored; otherwise the "name|type" value is parsed back into an
     * Account.
     */
    private Account getLastActiveAccount() {
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        Account a = null;

        if (prefs.contains(SHAREDPREF_LASTACTIVEACCOUNT)) {
            String serializedAccount = prefs.getString(SHAREDPREF_LASTACTIVEACCOUNT, null);
            if (serializedAccount != null) {
                a = deserializeAccount(serializedAccount);
            }
        }

        return a;
    }

    /***
     * Attempts to restore the last active user.
     * If user storage is allowed, the stored user is returned. Otherwise the last active account is peeked;
     * if that fails and the Context is an Activity, a login is started for that account.
     * The callback can be a success with null User.. Just means the user cannot be restored and must be authenticated
     */
    public UserManager restoreUser(AuthenticateUserCallback callback) {
        // Attempt to restore from cache
        if(mAllowUserStorage) {
            // With storage allowed, a stored user is made active and returned without consulting
            // the account list; the stored record is not rewritten.
            CloudId.User cachedUser = getLastActiveUser();
            if (cachedUser != null) {
                setLoggedInUser(cachedUser, false);
                callback.onUser(this, cachedUser);
                return this;
            }
        }

        // No cached user, attempt to restore from the last active account

        Account lastActiveAccount = getLastActiveAccount();

        // Nothing stored, so the callback gets null and no login is attempted.
        if(lastActiveAccount == null) {
            // nothing to restore, just notify callback and return
            callback.onUser(this, null);
        } else {
            // check to see if we're already processing a request
            if(!mIsLoggingInUser) {
                // Set before the asynchronous account query so a second restoreUser or
                // activateUser during the query takes the queued path.
                mIsLoggingInUser = true;
                final Account a = lastActiveAccount;

                // Example: storage off, "bob|T" stored, the query returns [bob/T] and peek yields
                // a user, which is set without rewriting preferences and handed to the callback.
                CloudId.GetAccountsCallback authenticatedAccountsCallback = new CloudId.GetAccountsCallback() {
                    @Override
                    public void onAccounts(List<Account> accounts) {
                        CloudId.User user = null;
                        boolean isHandingOff = false;

                        // A null or empty account list falls through to the handoff branch below.
                        if (accounts != null && accounts.size() > 0) {

                            // Look for matching unique account
                            for (Account account : accounts) {
                                // Only an account matching both the stored name and type is
                                // considered.
                                if(account.name.contentEquals(a.name) && account.type.contentEquals(a.type)) {

                                    try {
                                        // A peek failure is treated like a null peek, i.e. the
                                        // account needs a login.
                                        user = CloudId.peek(mContext, new CloudId.AccountManagerArgs().account(account));
                                    } catch (Exception ex) {
                                    }

                                    if(user != null) {
                                        // restore successful
                                        setLoggedInUser(user, false);
                                        // The loop stops only on success; on a handoff it keeps
                                        // scanning, though only one account can match both name
                                        // and type.
                                        break;
                                    } else {
                                        // the account exist, but requires a login/reauth... To simplify the process, we'll try loggin in on the currrent context
                                        // We'll need the current context to be an activity to do this

                                        if(Activity.class.isInstance(mContext)) {
                                            // handoff to login user
                                            mIsLoggingInUser = false;
                                            // The flag was cleared just above because activateUser
                                            // starts a login only while the flag is false;
                                            // isHandingOff stops the final block from answering
                                            // the callback a second time.
                                            isHandingOff = true;

                                            // The result of the login is relayed to restoreUser's
                                            // callback through activateUser's queued callback.
                                            activateUser(
                                                    (Activity) mContext,
                                                    new AuthenticateUserCallback() {
                                                        @Override
                                                        public void onUser(UserManager userManager, CloudId.User user) {
                                                            callback.onUser(userManager, user);
                                                        }
                                                    },
                                                    account, //attempt to activate this account
                                                    false
                                            );
                                        }
                                    }
                                }
                            }
                        } else {
                            // couldn't find an account
                            if(Activity.class.isInstance(mContext)) {
                                // Same reason as above: the flag must be clear before
                                // activateUser, which then tries to log in the stored account even
                                // though the query returned none.
                                mIsLoggingInUser = false;
                                isHandingOff = true;

                                activateUser(
                                        (Activity) mContext,
                                        new AuthenticateUserCallback() {
                                            @Override
                                            public void onUser(UserManager userManager, CloudId.User user) {
                                                callback.onUser(userManager, user);
                                            }
                                        },
                                        a,
                                        false
                                );

                            }
                        }

                        // Reached on success or on no usable account without an Activity; it
                        // releases the flag and reports the user or null, also to callers queued
                        // while the query ran.
                        if(!isHandingOff) {
                            mIsLoggingInUser = false;
                            callback.onUser(UserManager.this, user);
                            answerPendingCallbacks(user);
                        }
                    }

                    @Override
                    public void onFailed(Exception error) {
                        // A failed account query reports null, meaning the user must authenticate,
                        // also to callers queued while the query ran.
                        mIsLoggingInUser = false;
                        callback.onUser(UserManager.this, null);
                        answerPendingCallbacks(null);
                    }
                };
                // Only accounts of the allowed types are returned.
                CloudId.getAccounts(mContext, mAllowedAccountTypes.toArray(new String[0]), authenticatedAccountsCallback);
            } else {
                // A login is already running, so the callback joins the queue that
                // finalizeActivate answers.
                mPendingAuthenticateUserCallbacks.add(callback);
            }
        }

        return this;
    }

    /**
     * Just presents "Add Account" screen to user and returns the new user
     * The new user is not activated. This is just used so you can create new additional users
     * without logging out all your accounts
     */
    public void newUser(Activity activity, AuthenticateUserCallback callback) {
        // The new user is only handed to the callback; setLoggedInUser is not called, so the
        // active user, preferences and listeners stay as they were.
        CloudId.newAccount(activity, new CloudId.LoginCallback() {
            @Override
            public void onLogin(CloudId.User user, Account account) {
                callback.onUser(UserManager.this, user);
            }

            @Override
            public void onFailed(Exception error) {
                callback.onUser(UserManager.this, null);
            }
        });
    }

    /**
     * Sets the user immediately through finalizeActivate, which also answers and clears any queued
     * callbacks and clears the login flag.
     */
    public void activateUser(CloudId.User user) {
        finalizeActivate(user);
    }

    public void activateUser(Activity activity, AuthenticateUserCallback callback, Account account, boolean createNewAccount) {
        // Queued before the flag check, so a caller arriving during a running login is answered by
        // that login's finalizeActivate.
        mPendingAuthenticateUserCallbacks.add(callback);

        if(!mIsLoggingInUser) {
            mIsLoggingInUser = true;

            // Every outcome of this callback ends in finalizeActivate, which releases the flag and
            // answers the queue.
            CloudId.LoginCallback loginCallback = new CloudId.LoginCallback() {
                @Override
                public void onLogin(final CloudId.User user, final Account account) {
                    // A user with null or empty data is filled in by the services for its account
                    // type using its authZToken; a null user skips this and is finalized as null.
                    if(user != null && (user.allData == null || user.allData.size() == 0)) {

                        // The user has no data, fetch it from the registered AccountInfoServices
                        AccountInfoService.Lookup lookup = new AccountInfoService.Lookup(getRegisteredServicesFor(account.type));

                        // The fetched user gets the logged-in account attached; if the fetch
                        // fails, the original user is activated instead.
                        mDisposeBag.add(
                                lookup.getUser(mContext, user.authZToken).map(u -> u.account(account)).subscribe(
                                        u -> {
                                            finalizeActivate(u);
                                        },
                                        err -> {
                                            finalizeActivate(user);
                                        })
                        );

                    } else {
                        finalizeActivate(user);
                    }

                }

                @Override
                public void onFailed(Exception error) {
                    // A failed login clears the active user and its stored record, and every
                    // queued callback receives null.
                    finalizeActivate(null);
                }
            };
            // With no account, createNewAccount chooses between the add-account flow and the
            // regular login.
            if (account == null) {
                // No account specified, let the user log in to or create one
                if (createNewAccount) {
                    CloudId.newAccount(activity, loginCallback);
                } else {
                    CloudId.login(activity, loginCallback);
                }

            } else {
                try {
                    CloudId.AccountManagerArgs amArgs = new CloudId.AccountManagerArgs().account(account);
                    // A successful peek activates the account without showing any screen, calling
                    // onLogin synchronously.
                    CloudId.User loggedInUser = CloudId.peek(activity, amArgs);
                    if(loggedInUser != null) {
                        // we can activate this user
                        loginCallback.onLogin(loggedInUser, account);
                    } else {
                        // the account exist, but requires a login... To simplify the process, we'll try loggin in on the currrent context
                        // We'll need the current context to be an activity to do this
                        CloudId.login(activity, loginCallback, new CloudId.AccountManagerArgs().account(account));
                    }
                } catch(Exception ex) {
                    // Reached when peek throws; registered account types are resolved by the
                    // services, others by an interactive login for that account.
                    try {
                        // the account could not be peeked
                        if(isRegisteredAccount(account)) {
                            // ask the registered AccountInfoServices for the user
                            AccountInfoService.Lookup lookup = new AccountInfoService.Lookup(getRegisteredServicesFor(account.type));

                            mDisposeBag.add(
                                    lookup.getUser(mContext, account).map(u -> u.account(account)).subscribe(
                                        u -> {
                                            // we have user
                                            finalizeActivate(u);
                                        },
                                        err -> {
                                            // did not get a user
                                            finalizeActivate(null);
                                        }
                                    )
                            );
                        } else {
                            // just start a new login and hop we get the same account
                            CloudId.login(activity, loginCallback, new CloudId.AccountManagerArgs().account(account));
                        }
                    } catch(Exception loginException) {
                        // we couldn't find user, we couldn't even start a login process. Weird
                    }
                }
            }
        }
    }

    /**
     * Lets the user pick or create the account, since no account is given.
     */
    public void activateUser(Activity activity, AuthenticateUserCallback callback, boolean createNewAccount) {
        activateUser(activity, callback, null, createNewAccount);
    }

    /**
     * Listeners and preferences are updated before the queued callbacks run, so callbacks already
     * see the new active user.
     */
    private void finalizeActivate(CloudId.User user) {
        setLoggedInUser(user, true);
        answerPendingCallbacks(user);
        // Released last, so a new login can start only after this one has been reported.
        mIsLoggingInUser = false;
    }

    private void answerPendingCallbacks(CloudId.User user) {
        // loop thru callbacks and notify
        for(AuthenticateUserCallback callback : mPendingAuthenticateUserCallbacks) {
            callback.onUser(this, user);
        }

        // Cleared after the loop so each queued callback is answered exactly once.
        mPendingAuthenticateUserCallbacks.clear();
    }

    /**
     * Reports the merged, de-duplicated account list from CloudId and the registered services.
     */
    public void getAccounts(GetAccountsCallback callback) {
        mDisposeBag.add(getAllKnownAccounts(mContext).subscribe(
                accounts -> {
                    callback.onResult(this, accounts);
                },
                err -> {
                    callback.onError(err);
                }));
    }

    /***
     * Attempts to conver accounts into CloudId.Users. Peeking may be slow
     */
    private Single<ArrayList<CloudId.User>> getPeekUsers() {
        // Peeks every known account; flatMapSingle merges the results, so the list order follows
        // completion order rather than account order.
        return getAllKnownAccounts(mContext)
                .flatMap(accounts ->
                    Observable.fromIterable(accounts)
                            .flatMapSingle(account ->
                                        Single.<CloudId.User>create(e -> {
                                            // Thrown peek errors and null peeks both become errors
                                            // of this per-account Single.
                                            CloudId.AccountManagerArgs amArgs = new CloudId.AccountManagerArgs().account(account);
                                            CloudId.User user = CloudId.peek(mContext, amArgs);
                                            if (user != null) {
                                                e.onSuccess(user);
                                            } else {
                                                 e.onError(new RuntimeException("Could not derive User from Account."));
                                            }
                                        })
                                            .compose(Result.<CloudId.User>fromSingle())
                            )
                            .filter(Result.<CloudId.User>successes())
                            .map(Result.data())
                            .collectInto(new ArrayList<>(), (list, user) -> list.add(user)));
    }

    /**
     * Collects users from the registered services for the accounts they report, looking up each
     * account one at a time through lookup.getUser.
     */
    private Single<ArrayList<CloudId.User>> getAccountInfoServiceUsers() {
        AccountInfoService.Lookup lookup = new AccountInfoService.Lookup(mRegisteredServices);
        return lookup.getExistingAccounts(mContext)
                .compose(Result.<List<Account>>fromSingle())
                .filter(Result.<List<Account>>successes())
                .map(Result.data())
                .flatMapSingle(accounts ->
                        Observable.fromIterable(accounts)
                                .flatMapMaybe(account -> lookup.getUser(mContext, account)
                                        .compose(Result.<CloudId.User>fromSingle())
                                        .filter(Result.<CloudId.User>successes())
                                        .map(Result.data()))
                                .collectInto(new ArrayList<>(), (list, user) -> list.add(user)));
    }

    /**
     * An error from either source reaches onError; otherwise both user lists are flattened and
     * de-duplicated by account name and type.
     */
    public void getAvailableUsers(GetUsersCallback callback) {
        // Get all users from both peek and accountinfoservice
        mDisposeBag.add(Observable.merge
                (
                        getPeekUsers().toObservable(),
                        getAccountInfoServiceUsers().toObservable()
                )
                .flatMap(u -> Observable.fromIterable(u))
                .collectInto(new ArrayList<CloudId.User>(), (list, user) -> list.add(user))
                .map(u -> {
                    // Remove duplicates
                    List<CloudId.User> filteredList = new ArrayList<>();
                    if(u.size() > 0) {
                        // filter duplicates
                        for(CloudId.User userToAdd : u) {
                            // Example: peek gives [userA for bob/T] and the services give [userB
                            // for bob/T, userC for ann/T]; if the peek list arrives first the
                            // result is [userA, userC].
                            Account userToAddAccount = userToAdd.getAccount();
                            boolean exists = false;

                            // The first user seen for an account wins; later ones with the same
                            // name and type are dropped.
                            if(filteredList.size() > 0) {
                                for(CloudId.User existingUser : filteredList) {
                                    Account a = existingUser.getAccount();
                                    if(a.name.contentEquals(userToAddAccount.name) && a.type.contentEquals(userToAddAccount.type)) {
                                        // account already exists, stop looking
                                        exists = true;
                                        break;
                                    }
                                }
                            }

                            if(!exists) {
                                filteredList.add(userToAdd);
                            }
                        }
                    }
                    return filteredList;
                })
                .subscribe(
                    users -> callback.onResult(this, users),
                    err -> callback.onError(err)
                ));
    }

    // Simple handling of merging two streams together and checking against the type/name in streamA
    private Single<List<Account>> getAllKnownAccounts(Context context)  {
        // Single.create defers the callback-based query until subscription, so each subscription
        // runs CloudId.getAccounts again, filtered by the allowed types.
        Single<List<Account>> standardAccountStream = Single.create(e -> CloudId.getAccounts(context, mAllowedAccountTypes.toArray(new String[0]), new CloudId.GetAccountsCallback() {
            @Override
            public void onAccounts(List<Account> accounts) {
                e.onSuccess(accounts);
            }

            @Override
            public void onFailed(Exception error) {
                e.onError(error);
            }
        }));

        // Asks the registered services for the accounts they know, using mContext rather than the
        // context argument.
        Single<List<Account>> accountInfoLookupStream = (new AccountInfoService.Lookup(mRegisteredServices)).getExistingAccounts(mContext);

        // Merge the two streams and collect up received accounts
        // If an account with the same name and type was already collected, the later one is ignored
        Single<List<Account>> comboStream = Observable.merge(
               standardAccountStream.toObservable(),
                accountInfoLookupStream.toObservable())
                .flatMap(lists -> Observable.fromIterable(lists))
                .collectInto(new ArrayList<Account>(), (accounts, account) -> {
                        // Example: standard [bob/T, ann/T] and lookup [bob/T, cy/U] give [bob/T,
                        // ann/T, cy/U] when the standard list arrives first.
                        for(Account a : accounts) {
                            if(account.name.contentEquals(a.name) && account.type.contentEquals(a.type)) {
                                return;
                            }
                        }
                        accounts.add(account);
                    });

        return comboStream;
    }

    /**
     * Gets available accounts from CloudId and uses the AccountSelector screen to allow the user to select a new account or create a new one
     * If there are no existing accounts, then activateUser will be called with createNewAccount = false.
     * If there is 1 or more existing accounts, the user will be presented with the AccountSelector screen
     * If you just want to always activate the user ignoring existing accounts, just call activateUser(activity, callback, true)
     */
    public void selectAndActivateUser(Activity activity, AuthenticateUserCallback callback) {
        // If the account query fails, a plain login is started instead of the selector.
        Disposable disposable = getAllKnownAccounts(activity).subscribe(
            accounts -> {
                // With no known accounts the selector is skipped and a regular login is started.
                if(accounts.size() == 0) {
                    activateUser(activity, (userManager, user) -> {
                        if(callback != null) {
                            callback.onUser(userManager, user);
                        }
                    }, false);
                } else {
                    // Selecting an account activates it, and choosing a new account starts the
                    // add-account flow.
                    CloudId.selectAccount(activity, accounts, true, new CloudId.SelectAccountCallback() {
                        @Override
                        public void onSelectAccount(Account account) {
                            activateUser(activity, (userManager, user) -> {
                                if(callback != null) {
                                    callback.onUser(userManager, user);
                                }
                            }, account, false);
                        }

                        @Override
                        public void onNewAccount(String accountType) {
                            activateUser(activity, (userManager, user) -> {
                                if(callback != null) {
                                    callback.onUser(userManager, user);
                                }
                            }, null, true);
                        }

                        @Override
                        public void onFailed(Exception error) {
                            if(callback != null) {
                                callback.onUser(UserManager.this, null);
                            }
                        }

                        @Override
                        public void onDismiss() {
                            // Ignore
                        }
                    });
                }
        }, err -> {
            // Just do a straighup activate user
            activateUser(activity, (userManager, user) -> {
                if(callback != null) {
                    callback.onUser(userManager, user);
                }
            }, false);
        });

        mDisposeBag.add(disposable);
    }

    /**
     * Logs the user out of the UserManager. The account remains
     */
    public void deactivateUser() {
        // Clears the active user and the stored record and notifies listeners; the system account
        // stays.
        setLoggedInUser(null, true);
    }

    /**
     * Logout, optionally removes the user's account from the system settings ie. Settings > Accounts
     * AutoMagically deactivates user
     */
    public void logout(boolean removeAccount) {
        // Captured before setLoggedInUser, which nulls mActiveUser, so the account to remove is
        // still known.
        CloudId.User u = getActiveUser();

        // Runs whether or not removeAccount is set, so listeners and preferences are updated in
        // both cases.
        setLoggedInUser(null, true);

        // Only remove the user's account if requested
        if(u != null) {
            Account a = u.getAccount();
            if(a != null && removeAccount) {
                try {
                    // A failed removal is swallowed; the user stays logged out either way.
                    CloudId.removeAccounts(mContext, new CloudId.AccountManagerArgs().account(a));
                } catch (Exception ex) {
                }
            }
        }
    }

    public void addOnActiveUserChangedListener(AuthenticateUserCallback callback) {
        // Duplicates are allowed, so a listener added twice is called twice per change.
        mOnUserChangedListeners.add(callback);
    }

    public void removeOnActiveUserChangedListener(AuthenticateUserCallback callback) {
        // List.remove removes only the first matching entry.
        mOnUserChangedListeners.remove(callback);
    }

    /**
     * Use cancelLoginProcess if the activity that activateUser was called with is destroyed
     * But, you still want other flows to be able to use the UserManager.
     */
    public void cancelLoginProcess() {
        // Only clears the flag; queued callbacks remain and are answered by the next
        // finalizeActivate.
        mIsLoggingInUser = false;
    }

    //endregion


}
