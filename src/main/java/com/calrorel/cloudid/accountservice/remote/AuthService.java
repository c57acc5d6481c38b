package com.calrorel.cloudid.accountservice.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.calrorel.rxandroid.Result;
import com.calrorel.rxandroid.binding.RxHandler;
import com.calrorel.rxandroid.binding.RxService;
import com.calrorel.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.Serializable;

/**
 *  This gives direct access to Auth procedures for other apps, as a service
 *
 */
@SuppressWarnings("WeakerAccess")
public class AuthService {

    private static final String PACKAGE_NAME_AUTH_SERVICE = "com.dish.accountservice";
    private static final String CLASS_NAME_AUTH_SERVICE = "com.calrorel.cloudid.accountservice.Service";
    private static final ComponentName AUTH_SERVICE = getServiceForPackageName(PACKAGE_NAME_AUTH_SERVICE);

    /**
     * This is to create a configuration instance to be passed to login methods.
     *
     * @see #login(Context, ComponentName, LoginCallback)
     * @see #login(Context)
     */
    public static final ComponentName getServiceForPackageName(String packageName) {
        return new ComponentName(packageName, CLASS_NAME_AUTH_SERVICE);
    }


    /**
     * @see #login(Context)
     */
    public interface LoginCallback {
        void onResult (AuthData authData, Throwable err);
    }

    /**
     * Calls for login on the default auth service and reports the result to the callback.
     *
     * @param context   activity context
     * @param callback  listener to call back with AuthData from remote call to login
     */
    public static void login (Context context, LoginCallback callback) {
        login(context, AUTH_SERVICE, callback);
    }

    /**
     * @param context   activity context
     * @param config    Service configuration for remote calls, package name cannot be null
     * @param callback  listener to call back with AuthData from remote call to login
     */
    public static void login (Context context, ComponentName config, LoginCallback callback) {
        AuthService.login(context, config)
                .subscribe(
                        res -> callback.onResult(res.data, res.fail)
                        , throwable -> {
                            callback.onResult(null, throwable);
                        })
        ;
    }

    /**
     * @see #login(Context, ComponentName, LoginCallback)
     */
    public static Single<Result<AuthData>> login (Context context) {
        return login(context, AUTH_SERVICE);
    }

    /**
     * Calls for login on the given auth service.
     *
     * This methods does the Binding to Accounts Service for you.
     * The service is bound with Context.BIND_AUTO_CREATE,
     * so it will not fail if APP is not open
     *
     * @param context   activity context
     * @param config    Service configuration for remote calls, package name cannot be null
     */
    public static Single<Result<AuthData>> login (final Context context, ComponentName config) {

        return bindToServiceForMethodCall(context, config)
                .flatMapSingle(messenger -> Single.create(new SingleOnSubscribe<AuthData>() {
                    @Override
                    public void subscribe(@NonNull SingleEmitter<AuthData> e) throws Exception {
                        // the login response carries a bundle with the user as JSON

                        final RxHandler handler = new RxHandler();
                        final Disposable loginResponse = handler.observe()
                                .filter(msgIn -> msgIn.what == BindingConstants.MSG_LOGIN_RESPONSE)
                                .map(msgIn -> msgIn.getData())
                                .firstOrError()
                                .subscribe(msgData -> {
                                                String user = msgData.getString(BindingConstants.EXTRA_USER);
                                                if (user != null && !StringUtils.isBlank(user)) {
                                                    AuthData userAsObject = new Gson().fromJson(user, AuthData.class);
                                                    if (StringUtils.isNotBlank(userAsObject.token) || StringUtils.isNotBlank(userAsObject.errorMessage)) {
                                                        e.onSuccess(userAsObject);
                                                    } else {
                                                        e.onError(new RuntimeException("Failed User:" + user));
                                                    }
                                                } else {
                                                    e.onError(new RuntimeException("No User"));
                                                }
                                            },
                                            throwable -> {
                                                e.onError(new RuntimeException("No User"));
                                            });

                        e.setCancellable(() -> {
                            loginResponse.dispose();
                        });

                        Message msg = Message.obtain(null, BindingConstants.MSG_LOGIN, 0, 0);
                        msg.replyTo = new Messenger(handler);

                        messenger.send(msg);
                    }
                }))
                .compose(Result.fromObservable())
                .firstOrError();
    }


    /**
     * Code to call to handle logout callbacks
     *
     * @see #logout(Context)
     */
    public interface LogoutCallback {
        void onResult (Throwable err);
    }


    /**
     * Calls for logout on the default auth service and reports the result to the callback.
     *
     * @param context   activity context
     */
    public static void logout (final Context context, LogoutCallback callback) {
        logout(context, AUTH_SERVICE, callback);
    }

    /**
     * Calls for logout on the given auth service and reports the result to the callback.
     *
     * @param context   activity context
     * @param config    Service configuration for remote calls, package name cannot be null
     */
    public static void logout (final Context context, ComponentName config, LogoutCallback callback) {
        logout(context, config)
                .subscribe(aBoolean -> {
                    callback.onResult(null);
                }, throwable -> {
                    callback.onResult(throwable);
                })
        ;
    }

    /**
     * @see #logout(Context, ComponentName)
     */
    public static Single<Boolean> logout (final Context context) {
        return logout(context, AUTH_SERVICE);
    }

    /**
     * Calls for logout on the given auth service.
     *
     * This methods does the Binding to Accounts Service for you.
     * The service is bound with Context.BIND_AUTO_CREATE,
     * so it will not fail if APP is not open
     *
     * @param context   activity context
     * @param config    Service configuration for remote calls, package name cannot be null
     */
    public static Single<Boolean> logout (final Context context, ComponentName config) {
        return bindToServiceForMethodCall(context, config)
                .flatMapSingle(new Function<Messenger, SingleSource<Boolean>>() {
                    @Override
                    public SingleSource<Boolean> apply(@NonNull Messenger messenger) throws Exception {
                        return io.reactivex.Single.create(e -> {

                            final RxHandler handler = new RxHandler();
                            final Disposable logoutResponse = handler.observe()
                                    .filter(msgIn -> msgIn.what == BindingConstants.MSG_LOGOUT_RESPONSE)
                                    .firstOrError()
                                    .subscribe(msgIn -> {
                                                        e.onSuccess(true);
                                                    },
                                                    throwable -> {
                                                        e.onError(new RuntimeException("Logout Failed"));
                                                    });

                            e.setCancellable(() -> {
                                logoutResponse.dispose();
                            });


                            Message msg = Message.obtain(null, BindingConstants.MSG_LOGOUT, 0, 0);
                            msg.replyTo = new Messenger(handler);

                            messenger.send(msg);
                        });
                    }
                })
                .firstOrError();
    }



    //Helpers

    private static Observable<Messenger> bindToServiceForMethodCall (final Context context, ComponentName config) {

        return Single.just(new Intent().setComponent(config))
                .flatMapObservable(intent -> RxService
                        .bind(context, intent, Context.BIND_AUTO_CREATE)
                        .compose(RxService.BindEvent.connected())
                        .filter(event -> event.binder != null)
                        .map(event -> event.binder)
                        .map(binder -> new Messenger(binder))
                );
    }


    /**
     * Auth Data
     * This will be for SDK to return info back to APP
     *
     */
    public final static class AuthData implements Serializable {

        @SerializedName("channelLineup")
        public final String [] channelLineup;

        @SerializedName("authZToken")
        public final String token;

        @SerializedName("errorMessage")
        public final String errorMessage;

        public AuthData(String token, String [] channelLineup) {
            this.token = token;
            this.channelLineup = channelLineup;
            this.errorMessage = null;
        }

        public AuthData(String errorMessage) {
            this.token = null;
            this.channelLineup = null;
            this.errorMessage = errorMessage;
        }

    }


    public static final class BindingConstants {

        public static final int MSG_LOGIN= 1;
        public static final int MSG_LOGIN_RESPONSE= 1;
        public static final int MSG_LOGOUT = 2;
        public static final int MSG_LOGOUT_RESPONSE = 2;

        public static final String EXTRA_USER = "EXTRA_USER";

    }
}
