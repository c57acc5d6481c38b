/*
 * Bound Android service that answers Messenger requests about accounts of this app's configured
 * account type. It also holds a Lookup helper that binds to one or more such services and calls
 * them. Each incoming message is flagged by matching the sender's package against this package,
 * the configured account types and a resource array, and messages that don't match get an empty
 * reply with the same what code. Three request codes are handled: list the accounts, find a user
 * by token or by account name, and remove accounts whose stored user fails the authentication
 * check. Replies carry JSON strings in a Bundle, and failures become empty or "[]" payloads
 * instead of errors.
 */
package com.calrorel.cloudid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.calrorel.rxandroid.Result;
import com.calrorel.rxandroid.binding.RxHandler;
import com.calrorel.rxandroid.binding.RxService;
import com.calrorel.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AccountInfoService extends Service {

    /**
     * Matches this class's own fully qualified name.
     */
    public static final String DEFAULT_CLASS_NAME = "com.calrorel.cloudid.AccountInfoService";

    /**
     * Bundle keys read from requests and written to replies on both the service side and the
     * Lookup side, so both sides must use the same strings.
     */
    private static final String ARG_TOKEN = "cloudid_token";
    private static final String ARG_USER = "cloudid_user";
    private static final String ARG_ACCOUNT_NAME = "cloudid_account_name";
    private static final String ARG_ACCOUNT_TYPE = "cloudid_account_type";
    private static final String ARG_ACCOUNTS = "ARG_ACCOUNTS";

    /**
     * Message.what codes. Every reply reuses the request's code so that the caller's handler in
     * makeRemoteCall can pick it out.
     */
    private static final int METHOD_LOOKUP_USER = 1;
    private static final int METHOD_LOOKUP_ACCOUNTS = 2;
    private static final int METHOD_PURGE_UNAUTHENTICATED = 3;

    /**
     * Stays null when CloudId.getConfig throws in onCreate. analyzeMessage and
     * purgeAccountIfUnauthenticated check for null, and lookupUser catches the resulting
     * exception.
     */
    private CloudId.Config mConfig;
    /**
     * Built on the first onBind and then reused, so every bound client shares one handler and one
     * set of subscriptions.
     */
    private IBinder mBinder;

    @Override
    public void onCreate() {
        // A failure leaves mConfig null instead of stopping the service from being created.
        try {
            mConfig = CloudId.getConfig(this);
        } catch (Exception ex) {
            // Do nothing.
        }

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder == null) { mBinder = getRemoteBinder(); }
        return mBinder;
    }


    /* ----------------------------------- Broker APIs ----------------------------------------- */
    private String[] getWhitelist() {
        // Package names from a string array resource; analyzeMessage appends them after the
        // configured account types.
        return getResources().getStringArray(R.array.account_info_service_whitelist);
    }

    /**
     * Concatenates the arrays in argument order into a new array sized by their total length. For
     * example, lengths 2 and 3 give a five-element array whose first two entries come from the
     * first list.
     */
    private String[] combineLists(String[]... lists) {
        int length = 0;
        for (String[] list : lists) {
            length += list.length;
        }
        String[] combined = new String[length];
        int index = 0;
        for (String[] list : lists) {
            for (String obj : list) {
                combined[index++] = obj;
            }
        }
        return combined;
    }

    /**
     * Pairs a message with the result of analyzeMessage, so the stream can be split into two reply
     * paths without running the check again.
     */
    private static final class AnalyzedMessage {

        public final Message message;
        /**
         * True when analyzeMessage matched the sender's package. It decides whether the message
         * gets the empty reply or reaches the request handlers.
         */
        public final boolean trusted;

        public AnalyzedMessage(Message message, boolean trusted) {
            this.message = message;
            this.trusted = trusted;
        }
    }

    /**
     * Sets the trusted flag from the requesting package name. It is true for this package and for
     * any exact, case-sensitive match among the getAllowedAccountTypes entries and the resource
     * array, and false otherwise. Below Lollipop the sending uid is never read, so every message
     * is flagged false.
     */
    public AnalyzedMessage analyzeMessage(Message message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String myPackageName = getPackageName();
            // A message posted inside this process has no sending uid (-1), so it comes from this package.
            final String requestingPackageName = message.sendingUid == -1 ? myPackageName : getPackageManager().getNameForUid(message.sendingUid);
            // Always allow our own package.
            if (requestingPackageName.contentEquals(myPackageName)) {
                return new AnalyzedMessage(message, true);
            }
            // We can allow this if it's an account type that is defined for the app.
            final String[] configAllowedPackageNames = mConfig != null ? mConfig.getAllowedAccountTypes() : new String[]{};
            // Allow any packages listed in the whitelist
            final String[] whitelistArray = getWhitelist();
            // Concat the package names that *could* be trusted.
            final String[] allowedPackageNames = combineLists(configAllowedPackageNames, whitelistArray);
            // An empty combined array skips the loop and falls through to the false result.
            if (allowedPackageNames.length > 0) {
                for (String allowedPackageName : allowedPackageNames) {
                    if (allowedPackageName.contentEquals(requestingPackageName)) {
                        return new AnalyzedMessage(message, true);
                    }
                }
            }
        }


        // Reached below Lollipop, or when no listed name equals the requesting package.
        return new AnalyzedMessage(message, false);
    }

    /**
     * Predicate that lookupUser applies to each account that has a stored user. The first account
     * for which it returns true decides the result.
     */
    private static interface LookupUserQuery {

        public boolean match(Account account, CloudId.User user);
    }

    /**
     * Marker error in purgeAccountIfUnauthenticated. Its final onErrorReturn turns this error into
     * true and any other error into false.
     */
    private class AccountDoesntExistException extends RuntimeException {

        public AccountDoesntExistException() {
            super("The account that should be here is missing!!!");
        }
    }

    /**
     * Connects one RxHandler to four subscriptions: one for messages flagged false, and one for
     * each request code among messages flagged true. It then wraps the handler in a Messenger
     * whose binder onBind returns. The Disposables returned by subscribe are not kept, so the
     * subscriptions last as long as the handler emits.
     */
    private IBinder getRemoteBinder() {
        final RxHandler handler = new RxHandler();

        // publish().refCount() shares one upstream subscription among all branches, so each
        // incoming message is analyzed once and seen by every filter below.
        final Observable<AnalyzedMessage> analyzedMessageStream =
                handler.observe().map(message -> analyzeMessage(message)).publish().refCount();

        final Observable<Message> messageStream = analyzedMessageStream.filter(analyzedMessage -> analyzedMessage.trusted).map(analyzedMessage -> analyzedMessage.message);

        // Untrusted callers get an empty reply.
        analyzedMessageStream.filter(analyzedMessage -> !analyzedMessage.trusted).map(analyzedMessage -> analyzedMessage.message).subscribe(message -> {
            final Messenger sender = message.replyTo;
            // Echoes the request's what code with no data attached, so the caller's reply filter
            // still matches and ends its wait.
            final Message msg = Message.obtain(null, message.what, 0, 0);
            RxHandler.reply(sender, msg);
        });

        // METHOD_LOOKUP_ACCOUNTS replies with the JSON array of this app's accounts.
        messageStream.filter(message -> message.what == METHOD_LOOKUP_ACCOUNTS)
                .flatMapSingle(message -> {
                    final Messenger sender = message.replyTo;
                    // Errors are turned into a value inside flatMapSingle. An error reaching the
                    // outer stream would end this subscription, and every later request of this
                    // kind would go unanswered.
                    return getAccountsString()
                            .onErrorResumeNext(throwable -> Single.just(""))
                            .doOnSuccess(accountsJson -> {
                                Message msg = Message.obtain(null, METHOD_LOOKUP_ACCOUNTS, 0, 0);

                                final Bundle bundle = new Bundle();
                                // Data is attached only for a non-blank payload. After a failure,
                                // the caller's getString for ARG_ACCOUNTS returns null.
                                if (StringUtils.isNotBlank(accountsJson)) {
                                    bundle.putString(ARG_ACCOUNTS, accountsJson);
                                    msg.setData(bundle);
                                }

                                RxHandler.reply(sender, msg);
                            });
                }).subscribe();
        // METHOD_LOOKUP_USER picks its token from a user JSON in ARG_USER first and from ARG_TOKEN
        // second. A non-blank token wins over the account name.
        messageStream.filter(message -> message.what == METHOD_LOOKUP_USER)
                .flatMapSingle(message -> {
                    final Messenger sender = message.replyTo;
                    final Bundle bundleIn = message.getData();

                    String tokenStringIn = "";
                    String userStringIn = bundleIn.getString(ARG_USER);
                    String tokenJsonStringIn = bundleIn.getString(ARG_TOKEN);
                    String accountNameStringIn = bundleIn.getString(ARG_ACCOUNT_NAME);
                    String accountTypeStringIn = bundleIn.getString(ARG_ACCOUNT_TYPE);

                    // Only authZToken is taken from a passed user; its other fields play no part
                    // in the search.
                    if (userStringIn != null) {
                        final CloudId.User userIn = CloudId.getUser(userStringIn);
                        tokenStringIn = userIn.authZToken;
                    } else if (tokenJsonStringIn != null) {
                        tokenStringIn = tokenJsonStringIn;
                    }

                    boolean gotToken = StringUtils.isNotBlank(tokenStringIn);
                    boolean gotAccount = StringUtils.isNotBlank(accountNameStringIn);

                    // With neither a token nor an account name, an empty reply is sent without
                    // reading any accounts. Wrapping it in Single.just keeps the reply inside the
                    // same flatMapSingle chain.
                    if (!gotToken && !gotAccount) {
                        return Single.just("").doOnSuccess(userJson -> {
                            Message msg = Message.obtain(null, METHOD_LOOKUP_USER, 0, 0);

                            RxHandler.reply(sender, msg);
                        });
                    }

                    // Lookup failures, including "User Not found." and a missing account type,
                    // become an empty string. The reply then goes out without data instead of
                    // ending this stream.
                    return ((gotToken ?
                            lookupUserByToken(tokenStringIn)
                            : lookupUserByAccountName(accountNameStringIn, accountTypeStringIn))
                            .onErrorResumeNext(throwable -> Single.just("")))
                            .doOnSuccess(userJson -> {
                                Message msg = Message.obtain(null, METHOD_LOOKUP_USER, 0, 0);

                                final Bundle bundle = new Bundle();
                                if (StringUtils.isNotBlank(userJson)) {
                                    bundle.putString(ARG_USER, userJson);
                                    msg.setData(bundle);
                                }

                                RxHandler.reply(sender, msg);
                            });
                }).subscribe();
        // METHOD_PURGE_UNAUTHENTICATED checks and removes only the named account when both its
        // name and type are given. Otherwise it removes every unauthenticated account of the
        // configured type. Either way, the reply lists accounts as JSON under ARG_ACCOUNTS.
        messageStream.filter(message -> message.what == METHOD_PURGE_UNAUTHENTICATED)
                .flatMapSingle(message -> {
                    final Messenger sender = message.replyTo;
                    final Bundle bundleIn = message.getData();

                    // A request without a usable name or type selects the purge-all branch below.
                    String accountTypeStringIn = "";
                    String accountNameStringIn = "";

                    if (bundleIn != null) {
                        accountTypeStringIn = bundleIn.getString(ARG_ACCOUNT_TYPE);
                        accountNameStringIn = bundleIn.getString(ARG_ACCOUNT_NAME);
                    }

                    final Single<String> singleResult;
                    if (StringUtils.isNotBlank(accountTypeStringIn)
                            && StringUtils.isNotBlank(accountNameStringIn)) {
                        final Account account =
                                new Account(accountNameStringIn, accountTypeStringIn);
                        // No onErrorResumeNext is needed on this branch, because
                        // purgeAccountIfUnauthenticated already maps every error to a boolean
                        // through onErrorReturn.
                        singleResult =
                                purgeAccountIfUnauthenticated(account)
                                        .map(found -> {
                                            // found is true when the account was unauthenticated
                                            // and removed, or when it was missing from the account
                                            // list. For example, a removed account named "a" of
                                            // type "t" gives a one-element JSON array holding that
                                            // account.
                                            if (found) {
                                                return new Gson().toJson(new Account[]{account});
                                            } else {
                                                return "[]";
                                            }
                                        })
                                        .doOnSuccess(responseString -> {
                                            Message msg = Message.obtain(null, METHOD_PURGE_UNAUTHENTICATED, 0, 0);

                                            final Bundle bundle = new Bundle();
                                            if (StringUtils.isNotBlank(responseString)) {
                                                bundle.putString(ARG_ACCOUNTS, responseString);
                                                msg.setData(bundle);
                                            }

                                            RxHandler.reply(sender, msg);
                                        });
                    } else {
                        // Errors become "[]", which is not blank, so the reply still carries
                        // ARG_ACCOUNTS and the caller parses an empty array.
                        singleResult =
                                purgeUnauthenticatedAccounts()
                                        .map(accounts -> new Gson().toJson(accounts))
                                        .onErrorResumeNext(throwable -> Single.just("[]"))
                                        .doOnSuccess(responseString -> {
                                            Message msg = Message.obtain(null, METHOD_PURGE_UNAUTHENTICATED, 0, 0);

                                            final Bundle bundle = new Bundle();
                                            if (StringUtils.isNotBlank(responseString)) {
                                                bundle.putString(ARG_ACCOUNTS, responseString);
                                                msg.setData(bundle);
                                            }

                                            RxHandler.reply(sender, msg);
                                        });
                    }

                    return singleResult;
                }).subscribe();

        // Clients send requests through this binder, and each reply goes back on the request's
        // replyTo Messenger.
        return new Messenger(handler).getBinder();
    }

    /* ------------------------------------- Account Checking ---------------------------------- */
    private Single<List<Account>> getAccounts() {

        final String accountType;
        try {
            final CloudId.Config config = CloudId.getConfig(this);
            accountType = config.accountType;
        } catch (Exception ex) {
            return Single.error(new RuntimeException("No Account type could be discovered defined for this application."));
        }

        return Single.create((SingleEmitter<List<Account>> e) -> {
            final CloudId.GetAccountsCallback accountsCallback =
                    new CloudId.GetAccountsCallback() {
                        @Override
                        public void onAccounts(List<Account> accounts) {
                            if (accounts == null) {
                                e.onSuccess(new ArrayList<>());
                            } else {
                                e.onSuccess(accounts);
                            }
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            e.onSuccess(new ArrayList<>());
                        }
                    };

            CloudId.getAccounts(this, new String[]{accountType}, accountsCallback);
        });
    }

    /**
     * Keeps the accounts whose checkIsAuthenticated result is true, while flatMapMaybe drops the
     * rest. Checks run on the io scheduler and are merged as they finish, so the output order can
     * differ from the input order.
     */
    private Single<List<Account>> getAuthenticatedAccounts() {
        return getAccounts()
                .flatMap(accounts ->
                        Observable.fromIterable(accounts)
                                .flatMapMaybe(account ->
                                        checkIsAuthenticated(account)
                                                .filter(bool -> bool)
                                                .map(bool -> account)
                                )
                                .collectInto(new ArrayList<>(),
                                        (collected, account) -> {
                                            collected.add(account);
                                        }
                                )
                );
    }

    /**
     * Same as getAuthenticatedAccounts with the filter negated. An account without a stored user
     * counts as unauthenticated and is kept.
     */
    private Single<List<Account>> getUnauthenticatedAccounts() {
        return getAccounts()
                .flatMap(accounts ->
                        Observable.fromIterable(accounts)
                                .flatMapMaybe(account ->
                                        checkIsAuthenticated(account)
                                                .filter(bool -> !bool)
                                                .map(bool -> account)
                                )
                                .collectInto(new ArrayList<>(),
                                        (collected, account) -> {
                                            collected.add(account);
                                        }
                                )
                );
    }

    /**
     * Passes each unauthenticated account to CloudId.removeAccounts and emits it as soon as that
     * call returns. The resulting list holds every account handed to removeAccounts, and
     * getUnauthenticatedAccounts decides the order.
     */
    private Single<List<Account>> purgeUnauthenticatedAccounts() {
        return getUnauthenticatedAccounts()
                .flatMap(accounts ->
                        Observable.fromIterable(accounts)
                                .flatMapSingle(account ->
                                        Single.<Account>create(e -> {
                                            CloudId.removeAccounts(this, new CloudId.AccountManagerArgs().account(account));
                                            e.onSuccess(account);
                                        })
                                )
                                .collectInto(new ArrayList<>(),
                                        (collected, account) -> collected.add(account)
                                )
                );
    }

    /**
     * Result is true when the account was found unauthenticated and removed, or when it is absent
     * from the current list. It is false when the account is authenticated, when mConfig is null
     * or its accountType differs, or on any other error. For example, a type mismatch empties the
     * filter, flatMapSingle then fails with NoSuchElementException, and onErrorReturn maps that to
     * false.
     */
    private Single<Boolean> purgeAccountIfUnauthenticated(final Account account) {
        return Single.just(account)
                .filter(accountIn -> mConfig != null && mConfig.accountType.contentEquals(accountIn.type))
                .flatMapSingle(accountin -> getAccounts())
                .flatMap(accounts ->
                        Observable.fromIterable(accounts)
                                .filter(accountCheck ->
                                        account.type.contentEquals(accountCheck.type) && account.name.contentEquals(accountCheck.name)
                                )
                                .firstOrError()
                                .onErrorResumeNext(Single.error(new AccountDoesntExistException()))
                                .flatMap(accountToTest ->
                                        checkIsAuthenticated(accountToTest)
                                                .flatMap(isAuthenticated ->
                                                        Single.create(e -> {
                                                            if (!isAuthenticated) {
                                                                CloudId.removeAccounts(this, new CloudId.AccountManagerArgs().account(accountToTest));
                                                            }
                                                            // Emits the original argument; the following map
                                                            // replaces it with !isAuthenticated, which becomes
                                                            // the method's result.
                                                            e.onSuccess(account);
                                                        }).map(checkedAccount -> !isAuthenticated)
                                                )
                                )
                ).onErrorReturn(ex -> ex instanceof AccountDoesntExistException);
    }

    /**
     * Serializes the list with Gson, so an empty list gives "[]".
     */
    private Single<String> getAccountsString() {
        return getAccounts().map(accounts -> new Gson().toJson(accounts));
    }

    /**
     * Single.just(...).flatMap defers the AccountManager read until subscription, and any
     * exception that read or the parsing throws becomes an error of the Single.
     */
    private Single<Boolean> checkIsAuthenticated(final Account account) {
        return Single.just(account)
                .flatMap(acc -> {
                    String userString = AccountManager.get(this).getUserData(acc, CloudId.EXTRA_CLOUDID_USER_STRING);
                    CloudId.User user = CloudId.getUser(userString);
                    // An account without a stored user is not authenticated.
                    return user != null ? checkIsAuthenticated(user) : Single.just(false);
                });

    }

    /**
     * Runs CloudId.checkAuthenticated on the io scheduler and delivers its result on the main
     * thread. The user argument is captured directly; userIn is not read.
     */
    private Single<Boolean> checkIsAuthenticated(final CloudId.User user) {
        return Single.just(user)
                .flatMap(userIn ->
                        Single.<Boolean>create((e) -> {
                            e.onSuccess(CloudId.checkAuthenticated(this, user));
                        })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()));
    }

    /* ------------------------------------- User Lookup --------------------------------------- */
    private Single<String> lookupUser(LookupUserQuery query) {
        // Scans the accounts of mConfig's type in list order and emits the JSON of the first user
        // that the query matches. No match, including an empty list, gives a "User Not found."
        // error. A failure from CloudId.getAccounts is passed through as-is.
        final String accountType;
        try {
            // Reading accountType from a null mConfig throws, and the catch turns that into an
            // error Single.
            accountType = mConfig.accountType;
        } catch (Exception ex) {
            return Single.error(new RuntimeException("No Account type could be discovered defined for this application."));
        }

        return Single.<CloudId.User>create(e -> {
            final CloudId.GetAccountsCallback accountsCallback =
                    new CloudId.GetAccountsCallback() {
                        @Override
                        public void onAccounts(List<Account> accounts) {
                            final AccountManager am = AccountManager.get(AccountInfoService.this);
                            for (Account account : accounts) {
                                // The per-account try makes an account whose user data can't be
                                // read, parsed or matched get skipped instead of ending the scan.
                                try {
                                    String userString = am.getUserData(account, CloudId.EXTRA_CLOUDID_USER_STRING);
                                    if (userString == null) { continue; }
                                    CloudId.User user = CloudId.getUser(userString);
                                    user.account(account);
                                    if (user != null) {
                                        if (query.match(account, user)) {
                                            e.onSuccess(user);
                                            return;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // do nothing
                                }
                            }
                            // Reached only when the loop finishes without a match.
                            e.onError(new RuntimeException("User Not found."));
                        }

                        @Override
                        public void onFailed(Exception ex) {
                            e.onError(ex);
                        }
                    };
            CloudId.getAccounts(this, new String[]{accountType}, accountsCallback);
        }).map(user -> user.toJsonString());
    }

    private Single<String> lookupUserByToken(final String authZToken) {
        // Exact match of the given token against each stored user's authZToken.
        return lookupUser((account, user) -> authZToken.contentEquals(user.authZToken));
    }

    private Single<String> lookupUserByAccountName(final String accountName, final String accountType) {
        // Matches both the name and the type of the account; a null type throws inside the query
        // and that account is skipped.
        return lookupUser((account, user) -> accountName.contentEquals(account.name) && accountType.contentEquals(account.type));
    }

    /* ----------------------------------- Public broker class --------------------------------- */
    public static final class Lookup {

        /**
         * Names one service to query. Every Lookup call binds to its componentName.
         */
        public static class RegisteredService {
            public final String accountType;
            public final ComponentName componentName;

            public RegisteredService(String accountType, ComponentName componentName) {
                this.accountType = accountType;
                this.componentName = componentName;
            }
        }

        /**
         * Queried concurrently and merged as replies arrive, so result order follows completion
         * order, not list order.
         */
        private final List<RegisteredService> mRegisteredServices = new ArrayList<>();

        public Lookup(RegisteredService registeredService) {
            mRegisteredServices.add(registeredService);
        }

        public Lookup(List<RegisteredService> registeredServices) {
            mRegisteredServices.addAll(registeredServices);
        }

        /**
         * Sends the same arguments to every registered service at once. Each reply is parsed into
         * a user, Result.fromSingle wraps failures, and the first successful user collected is
         * returned.
         */
        private Single<CloudId.User> getUser(Context context, Bundle argsBundle) {
            return Observable.fromIterable(mRegisteredServices)
                    .map(registeredService -> registeredService.componentName)
                    .flatMapSingle(componentName ->
                            bindToServiceForMethodCall(context, componentName)
                                    .flatMapSingle(messenger ->
                                            makeRemoteCall(messenger, METHOD_LOOKUP_USER, argsBundle, 0, 0))
                                    .map(bundle -> bundle.getString(ARG_USER))
                                    .map(jsonString -> {
                                        CloudId.User user = CloudId.getUser(jsonString);
                                        // A null user is thrown, so Result marks this service's
                                        // reply as failed and leaves it out.
                                        if (user == null) { throw new RuntimeException("User is null"); }

                                        return user;
                                    })
                                    .firstOrError()
                                    .compose(Result.fromSingle())
                    )
                    .collectInto(new ArrayList<CloudId.User>(),
                            (users, userResult) -> {
                                // Only successful results are kept. With none, users.get(0) throws
                                // and the returned Single fails; otherwise users.get(0) is the
                                // first success to arrive.
                                if (!userResult.failed()) {
                                    users.add(userResult.data);
                                }
                            })
                    .map(users -> users.get(0));
        }

        /**
         * Sends the token under ARG_TOKEN, which the service uses only when no ARG_USER is
         * present.
         */
        public Single<CloudId.User> getUser(Context context, String token) {
            Bundle argsBundle = new Bundle();
            argsBundle.putString(ARG_TOKEN, token);
            return getUser(context, argsBundle);
        }

        /**
         * Sends both name and type, because the service matches accounts by both.
         */
        public Single<CloudId.User> getUser(Context context, Account account) {
            Bundle argsBundle = new Bundle();
            argsBundle.putString(ARG_ACCOUNT_NAME, account.name);
            argsBundle.putString(ARG_ACCOUNT_TYPE, account.type);
            return getUser(context, argsBundle);
        }

        public Single<CloudId.User> getUser(Context context, CloudId.User user) {
            // Delegates using only the user's authZToken.
            return getUser(context, user.authZToken);
        }

        public Single<List<Account>> purgeAccountsIfUnauthenticated(Context context) {
            // A null account leaves the argument bundle empty, which tells each service to purge
            // all of its unauthenticated accounts.
            return purgeAccountIfUnauthenticated(context, null);
        }

        /**
         * Each service's account list is parsed and concatenated; unlike getExistingAccounts,
         * duplicates are kept. A reply without ARG_ACCOUNTS makes the map return null, which
         * RxJava rejects as an error, and the fallback turns it into "[]".
         */
        public Single<List<Account>> purgeAccountIfUnauthenticated(Context context, Account accountToCheck) {
            Bundle argsBundle = new Bundle();
            if (accountToCheck != null) {
                argsBundle.putString(ARG_ACCOUNT_NAME, accountToCheck.name);
                argsBundle.putString(ARG_ACCOUNT_TYPE, accountToCheck.type);
            }
            return Observable.fromIterable(mRegisteredServices)
                    .map(registeredService -> registeredService.componentName)
                    .flatMapSingle(componentName ->
                            bindToServiceForMethodCall(context, componentName)
                                    .flatMapSingle(messenger ->
                                            makeRemoteCall(messenger, METHOD_PURGE_UNAUTHENTICATED, argsBundle, 0, 0)
                                                    .map(bundle ->
                                                            bundle.getString(ARG_ACCOUNTS)))
                                    .firstOrError()
                                    .onErrorResumeNext(throwable -> Single.just("[]")))
                    .collectInto(new ArrayList<String>(),
                            (strings, value) -> {
                                strings.add(value);
                            })
                    .map(stringList ->
                            {
                                List<Account> accountList = new ArrayList<>();
                                for (String jsonString : stringList) {
                                    Account[] accounts =
                                            new Gson().fromJson(jsonString, Account[].class);
                                    // Gson can return null instead of an array, so such entries
                                    // add nothing.
                                    if (accounts != null) {
                                        for (Account account : accounts) {
                                            accountList.add(account);
                                        }
                                    }
                                }
                                return accountList;
                            }
                    );
        }

        /**
         * Asks every service for its accounts and merges the results, dropping duplicates by name
         * and type. For example, replies [a/t, b/t] and [a/t] give [a/t, b/t]. A service that
         * fails to bind or reply contributes "[]".
         */
        public Single<List<Account>> getExistingAccounts(Context context) {
            return Observable.fromIterable(mRegisteredServices)
                    .map(registeredService -> registeredService.componentName)
                    .flatMapSingle(componentName ->
                            bindToServiceForMethodCall(context, componentName)
                                    .flatMapSingle(messenger ->
                                            makeRemoteCall(messenger, METHOD_LOOKUP_ACCOUNTS, null, 0, 0)
                                                    .map(bundle ->
                                                            bundle.getString(ARG_ACCOUNTS)))
                                    .firstOrError()
                                    .onErrorResumeNext(throwable -> Single.just("[]")))
                    .collectInto(new ArrayList<String>(),
                            (strings, s) -> {
                                strings.add(s);
                            })
                    .map(stringList ->
                            {
                                List<Account> accountList = new ArrayList<>();
                                for (String jsonString : stringList) {
                                    Account[] accounts =
                                            new Gson().fromJson(jsonString, Account[].class);
                                    if (accounts != null) {
                                        for (Account aAccount : accounts) {
                                            boolean found = false;
                                            // Linear scan of the merged list, so the merge costs
                                            // time quadratic in the number of accounts.
                                            for (Account checkAccount : accountList) {
                                                if (aAccount.name.contentEquals(checkAccount.name)
                                                        && aAccount.type.contentEquals(checkAccount.type)) {
                                                    found = true;
                                                    break;
                                                }
                                            }
                                            if (!found) {
                                                accountList.add(aAccount);
                                            }
                                        }
                                    }
                                }
                                return accountList;
                            }
                    );
        }

        /**
         * Sends one message with a fresh reply Messenger and completes with the data of the first
         * reply whose what equals the request code. The reply subscription is made before send, so
         * a quick reply is not missed, and disposing the Single disposes that subscription.
         */
        private Single<Bundle> makeRemoteCall(Messenger messenger, int what, Bundle bundle, int arg1, int arg2) {
            return Single.<Bundle>create(e -> {
                final RxHandler handler = new RxHandler();

                final Disposable disposable = handler.observe()
                        .filter(message -> message.what == what)
                        .map(message -> message.getData())
                        .firstOrError()
                        .subscribe(msgData -> e.onSuccess(msgData), throwable -> e.onError(new RuntimeException("No User")));

                e.setCancellable(() -> disposable.dispose());

                Message msg = Message.obtain(null, what, arg1, arg2);
                if (bundle != null) { msg.setData(bundle); }
                msg.replyTo = new Messenger(handler);

                // Messenger.send can throw RemoteException; Single.create routes an exception
                // thrown here to onError.
                messenger.send(msg);
            });
        }

        // Binds to the service and emits a Messenger for its binder.
        private static Observable<Messenger> bindToServiceForMethodCall(Context context, ComponentName componentName) {
            // Only connected events with a non-null binder pass. Callers apply firstOrError, so
            // only the first Messenger is used.
            return Single.just(new Intent().setComponent(componentName))
                    .flatMapObservable(intent ->
                            RxService.bind(context, intent, Context.BIND_AUTO_CREATE)
                                    .compose(RxService.BindEvent.connected())
                                    .filter(bindEvent -> bindEvent.binder != null)
                                    .map(bindEvent -> bindEvent.binder)
                                    .map(binder -> new Messenger(binder))
                    );
        }
    }

}
