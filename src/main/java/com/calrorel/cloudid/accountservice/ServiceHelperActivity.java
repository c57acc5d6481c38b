/*
 * Handles one login or logout request delivered in the start intent. It first tries to restore a
 * persisted user, then branches on whether one was found and on the requested action. Every branch
 * ends by starting Service with the request id and, when there is one, the user as JSON, then
 * finishing. The UserManager and the subscriptions in mDisposeBag live only as long as the
 * activity and are released in onDestroy.
 */
package com.calrorel.cloudid.accountservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrorel.cloudid.CloudId;
import com.calrorel.cloudid.UserManager;
import com.calrorel.rxandroid.Result;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

@SuppressWarnings("WeakerAccess")
public class ServiceHelperActivity extends Activity {

    /**
     * Keys and action values read from the start intent; EXTRA_REQUEST_ID is echoed back to
     * Service, and EXTRA_CLOUDID_USER carries the user JSON in that reply.
     */
    public static final String EXTRA_REQUEST_ACTION = "EXTRA_REQUEST_ACTION";
    public static final String EXTRA_REQUEST_ID = "EXTRA_REQUEST_ID";
    public static final String EXTRA_ACTION_LOGIN = "EXTRA_ACTION_LOGIN";
    public static final String EXTRA_ACTION_LOGOUT = "EXTRA_ACTION_LOGOUT";
    public static final String EXTRA_REAUTH = "EXTRA_REAUTH";
    public static final String EXTRA_CLOUDID_USER = "EXTRA_CLOUDID_USER";

    private static final boolean REQUIRES_ACCOUNT_PERMISSION = false;

    private CompositeDisposable mDisposeBag = new CompositeDisposable();

    private UserManager mUserManager;

    private io.reactivex.subjects.BehaviorSubject<Boolean> mHasPermissionsSubject = BehaviorSubject.createDefault(true);

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only created when the start intent carried a request
        if (mUserManager != null) {
            mUserManager.dispose();
        }
        // Disposing here drops any pending subscriptions, so their result handlers no longer run
        // once the activity is destroyed.
        mDisposeBag.dispose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent startIntent = getIntent();

        // Without both a request id and an action nothing is subscribed and no result is sent.
        if (startIntent != null && startIntent.hasExtra(EXTRA_REQUEST_ID) && startIntent.hasExtra(EXTRA_REQUEST_ACTION)) {
            final String requestAction = getIntent().getStringExtra(EXTRA_REQUEST_ACTION);
            // An action matching neither constant leaves both flags false, so every branch below
            // filters it out and no reply is sent.
            final boolean isLoginRequest = EXTRA_ACTION_LOGIN.contentEquals(requestAction);
            final boolean isLogoutRequest = EXTRA_ACTION_LOGOUT.contentEquals(requestAction);
            final boolean reAuth = startIntent.getBooleanExtra(EXTRA_REAUTH, false);

            mUserManager = new UserManager(this);

            // publish().refCount() shares one restore call among the subscribers below, and Result
            // wrapping lets a failed restore arrive as a failure value that the two filters split
            // into user and no-user streams.
            final Observable<Result<CloudId.User>> restoreStream = restore(mUserManager).compose(Result.fromSingle()).toObservable().publish().refCount();
            final Observable<CloudId.User> hasUserRestoreStream = restoreStream.filter(Result.successes()).map(result -> result.data).publish().refCount();
            final Observable<Result<CloudId.User>> noUserRestoreStream = restoreStream.filter(Result.failures()).publish().refCount();

            // No user was restored and login was asked for: show user selection; if selection
            // yields no user, the error handler still replies, with no user.
            mDisposeBag.add(noUserRestoreStream
                            .filter(result -> isLoginRequest)
                            .flatMapSingle(result -> login(mUserManager, false))
                            .compose(Result.fromObservable())

                            .subscribe(
                                    userResult -> {
                                        // DO ONLY WHAT YOU NEED
                                        // Remember to write your own object model and have clean separations, do not return cloudid User everywhere in your app
                                        sendResultToService(userResult.data);
                                    }, throwable -> {
                                        sendResultToService(null);
                                    }
                            )
            );

            // No user and a logout request: there is nothing to log out, so reply at once without
            // a user.
            mDisposeBag.add(noUserRestoreStream.filter(result -> isLogoutRequest).subscribe(success -> sendResultToService(null)));

            // Simply add return the user to service, whatever service does with it, is on service
            mDisposeBag.add(hasUserRestoreStream.filter(user -> isLoginRequest && !reAuth).subscribe(user -> sendResultToService(user)));

            // A user exists but reAuth was asked for: login with reAuth logs out first and then
            // shows selection again.
            mDisposeBag.add(hasUserRestoreStream
                    .filter(user -> isLoginRequest && reAuth)
                    .flatMapSingle(user -> login(mUserManager, true))
                    .compose(Result.fromObservable())

                    .subscribe(
                            userResult -> {
                                // DO ONLY WHAT YOU NEED
                                sendResultToService(userResult.data);
                            }
                    )
            );
            // Logout with a restored user calls logout with removeAccount true, then replies
            // without a user.
            mDisposeBag.add(hasUserRestoreStream
                    .filter(user -> isLogoutRequest)
                    .flatMapSingle(user -> logout(mUserManager, true))
                    .subscribe(success -> sendResultToService(null))
            );
        }
    }

    /**
     * Every branch ends here; copying the request id from the start intent lets Service match the
     * reply, and leaving out EXTRA_CLOUDID_USER when user is null marks a reply without a user.
     */
    private void sendResultToService(CloudId.User user) {

        Intent intent = new Intent(this, Service.class);
        intent.putExtra(EXTRA_REQUEST_ID, getIntent().getStringExtra(EXTRA_REQUEST_ID));
        if (user != null) {
            intent.putExtra(EXTRA_CLOUDID_USER, user.toJsonString());
        }

        startService(intent);
        // Finishing leads to onDestroy, which disposes the UserManager and the remaining
        // subscriptions.
        finish();
    }

    /**
     * Restore CloudId User into SDK from persisted data
     * This call fails with an error when no user can be restored
     */
    private Single<CloudId.User> restore(UserManager userManager) {
        // Turns the restore callback into a Single; a null user becomes an error, which lands in
        // the failure branch of restoreStream.
        return Single.create(e -> {
            userManager.restoreUser((manager, user) -> {
                if (user != null) {
                    e.onSuccess(user);
                } else {
                    e.onError(new RuntimeException("No user"));
                }
            });
        });
    }

    /**
     * Selects and activates a user, logging out first when reAuth is set
     * This call fails with an error when no user is selected
     */
    private Single<CloudId.User> login(UserManager userManager, boolean reAuth) {
        return Single.create(e -> {
            if (reAuth) {
                //logout first if already logged in
                userManager.logout(true);
            }
            // A null user from selection becomes an error.
            userManager.selectAndActivateUser(this, (manager, user) -> {
                if (user != null) {
                    e.onSuccess(user);
                } else {
                    e.onError(new RuntimeException("No user"));
                }
            });
        });
    }

    /**
     * Logs out the current user and emits true
     */
    private Single<Boolean> logout(UserManager userManager, boolean removeAccount) {
        // Emits true right after logout returns, so this Single has no failure path of its own.
        return Single.create(e -> {
            userManager.logout(removeAccount);
            e.onSuccess(true);
        });
    }
}
