/*
 * A bound service that receives login and logout requests as Messenger messages from other
 * processes. It checks each sender against a local and, if needed, a remote whitelist, and turns
 * allowed requests into WorkQueueService tickets. Each ticket launches ServiceHelperActivity with
 * a random request id and waits for a start command that carries the same id back. A login result
 * is parsed into a CloudId.User and replied as JSON, while logout sends a bare response. A
 * timestamp in private shared preferences records the last successful reauthentication and forces
 * reauthentication once it is more than 30 minutes old.
 */
package com.calrorel.cloudid.accountservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.calrorel.cloudid.CloudId;
import com.calrorel.cloudid.accountservice.remote.AuthService;
import com.calrorel.net.NameValuePair;
import com.calrorel.net.http.HttpTask;
import com.calrorel.rxandroid.Result;
import com.calrorel.rxandroid.WorkQueueService;
import com.calrorel.rxandroid.binding.RxContext;
import com.calrorel.rxandroid.binding.RxHandler;
import com.calrorel.rxandroid.binding.RxSharedPreferences;
import com.calrorel.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Service extends WorkQueueService {

    /**
     * Ticket action names matched in getObservableForWorkTicket; EXTRA_REAUTH stores the client's
     * reauth flag on a login ticket.
     */
    private static final String ACTION_LOGIN = "ACTION_LOGIN";

    private static final String EXTRA_REAUTH = "EXTRA_REAUTH";
    /**
     * With these values a stored authentication older than 30 minutes triggers reauthentication.
     */
    private static final boolean EXPIRE_ENABLED = true;
    private static final long EXPIRE_PERIOD = 30;
    private static final TimeUnit EXPIRE_UNIT = TimeUnit.MINUTES;
    /**
     * Key under which the time of the last successful reauthentication is kept, in milliseconds
     * since the epoch.
     */
    private static final String AUTH_EXPIRE_SHAREDPREFS_ARG = "lastauth";
    private static final String ACTION_LOGOUT = "ACTION_LOGOUT";
    private static final String AUTH_EXPIRE_SHAREDPREFS_FILENAME = "com.calrorel.cloudid.accountservice";

    @Override
    protected Observable getObservableForWorkTicket(WorkTicketAction action) {
        WorkTicket ticket = action.ticket;

        return ACTION_LOGIN.contentEquals(ticket.action)
                ? getLoginStream(ticket).toObservable()
                : ACTION_LOGOUT.contentEquals(ticket.action)
                ? getLogoutStream(ticket).toObservable()
                : Observable.empty();
    }

    /**
     * Waits for a start command that is not a work-queue request, has an intent, and carries the
     * same request id, so replies meant for other concurrent requests are ignored. It then removes
     * the last-auth time so the next login counts as expired, and emits true.
     */
    private Single<Boolean> getLogoutStream(WorkTicket ticket) {

        return Single.just(new Intent(Service.this, ServiceHelperActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(ServiceHelperActivity.EXTRA_REQUEST_ID, UUID.randomUUID().toString())
                .putExtra(ServiceHelperActivity.EXTRA_REQUEST_ACTION, ServiceHelperActivity.EXTRA_ACTION_LOGOUT)
        ).flatMap( launchIntent -> RxContext.startActivity(Service.this, launchIntent)
                .flatMap(result -> getStartCommandStream()
                                                        .filter(cmd -> !isWorkQueueRequest(cmd))
                                                        .filter(cmd -> cmd.intent != null)
                                                        .filter(cmd -> cmd.intent.hasExtra(ServiceHelperActivity.EXTRA_REQUEST_ID))
                                                        .filter(cmd -> launchIntent.getStringExtra(ServiceHelperActivity.EXTRA_REQUEST_ID)
                                                                .contentEquals(cmd.intent.getStringExtra(ServiceHelperActivity.EXTRA_REQUEST_ID))
                                                        )
                                                        .firstOrError()
                )
        )
        .flatMap(cmd -> RxSharedPreferences.edit(Service.this, AUTH_EXPIRE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE, editor -> {
            editor.remove(AUTH_EXPIRE_SHAREDPREFS_ARG);
        }).map(completed -> cmd))
        .map(cmd -> true);
    }

    /**
     * Reauth is requested when the ticket's flag is true or the stored time has expired. For
     * example, a last auth 31 minutes ago gives 1,860,000 ms, which exceeds 1,800,000, so reauth
     * is requested. The helper's reply intent supplies the user JSON, matched by request id as in
     * logout. Only a reauth touches the stored time: it is set to now when the user has no
     * errorMessage and removed otherwise, so a failed reauth keeps forcing reauth. Plain logins
     * leave it unchanged.
     */
    private Single<CloudId.User> getLoginStream(WorkTicket ticket) {

        boolean reauth = (ticket.contains(EXTRA_REAUTH) && (boolean)ticket.get(EXTRA_REAUTH))
                || (EXPIRE_ENABLED && shouldReAuthForExpiry(EXPIRE_PERIOD, EXPIRE_UNIT))
                ;

            return Single.just(new Intent(Service.this, ServiceHelperActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(ServiceHelperActivity.EXTRA_REQUEST_ID, UUID.randomUUID().toString())
                                .putExtra(ServiceHelperActivity.EXTRA_REQUEST_ACTION, ServiceHelperActivity.EXTRA_ACTION_LOGIN)
                                .putExtra(ServiceHelperActivity.EXTRA_REAUTH, reauth)
                            )
                            .flatMap(launchIntent -> RxContext.startActivity(Service.this, launchIntent)
                                    .flatMap(result -> getStartCommandStream()
                                                            .filter(cmd -> !isWorkQueueRequest(cmd))
                                                            .filter(cmd -> cmd.intent != null)
                                                            .filter(cmd -> cmd.intent.hasExtra(ServiceHelperActivity.EXTRA_REQUEST_ID))
                                                            .filter(cmd -> launchIntent.getStringExtra(ServiceHelperActivity.EXTRA_REQUEST_ID).contentEquals(cmd.intent.getStringExtra(ServiceHelperActivity.EXTRA_REQUEST_ID)))
                                                            .map(cmd -> cmd.intent)
                                                            .firstOrError()
                                    )
                            )
                            .map(intent -> intent.getStringExtra(ServiceHelperActivity.EXTRA_CLOUDID_USER))
                            .map(userJson -> CloudId.getUser(userJson))
                            .flatMap(user -> !reauth ? Single.just(user)
                                    : (user.errorMessage == null
                                        ? RxSharedPreferences.edit(Service.this, AUTH_EXPIRE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE, editor -> {
                                            editor.putLong(AUTH_EXPIRE_SHAREDPREFS_ARG, System.currentTimeMillis());
                                            })
                                        : RxSharedPreferences.edit(Service.this, AUTH_EXPIRE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE, editor -> {
                                            editor.remove(AUTH_EXPIRE_SHAREDPREFS_ARG);
                                        })
                                    )
                                    .map(r -> user)
                            );

    }

    /**
     * The comparison is strictly greater than. A missing key reads as 0, so the elapsed time
     * equals the current epoch millis and counts as expired.
     */
    private boolean shouldReAuthForExpiry(long expirePeriodTime, TimeUnit expirePeriodUnit) {
        long lastAuthTime = getSharedPreferences(AUTH_EXPIRE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE).getLong(AUTH_EXPIRE_SHAREDPREFS_ARG, 0l);
        long nowMillis = System.currentTimeMillis();
        long sinceLastAuth = nowMillis - lastAuthTime;
        return sinceLastAuth > expirePeriodUnit.toMillis(expirePeriodTime);
    }


    @Override
    protected IBinder createBinder() {
        return getRemoteBinder();
    }

    /**
     * The POST runs synchronously inside create, so the caller must subscribe on a background
     * scheduler, as checkWhitelist does with io. Only HTTP 200 means allowed. A disabled check or
     * a blank URL gives false, and an HTTP exception becomes an error.
     */
    private Single<Boolean> checkRemoteWhitelist(String packageName) {
        return Single.create(emitter -> {
            String whitelistUrl = getResources().getString(R.string.remote_whitelist_url);
            Boolean remoteWhitelistEnabled = getResources().getBoolean(R.bool.remote_whitelist_enabled);

            if (StringUtils.isNotBlank(whitelistUrl) && remoteWhitelistEnabled) {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("packageName", packageName));

                String url = getResources().getString(R.string.remote_whitelist_url) + "?" + NameValuePair.toQueryString(params);

                HttpTask.HttpRequestBase rq = HttpTask.createPost(url);
                HttpTask.HttpResponse rs = HttpTask.executeSync(rq);
                HttpTask.StatusLine status = rs.getStatusLine();
                emitter.onSuccess(status.getStatusCode() == HttpURLConnection.HTTP_OK);
            } else {
                emitter.onSuccess(false);
            }
        });
    }

    private Single<Boolean> checkWhitelist(Message msgIn) {
        // For Local Whitelist

        Boolean localWhitelistEnabled = getResources().getBoolean(R.bool.local_whitelist_enabled);
        // The local whitelist array is handed to RxHandler.quarantine, whose isTrusted result
        // decides whether the remote check is needed.
        String[] whitelist = getResources().getStringArray(R.array.local_whitelist);
        RxHandler.QuarantinedMessage qMessage = RxHandler.quarantine(this, msgIn, whitelist, false);

        // With the local whitelist disabled, every request is allowed. Otherwise a trusted message
        // is allowed at once, and an untrusted one is checked remotely by the package name of its
        // sendingUid.
        return localWhitelistEnabled && !qMessage.isTrusted
                ? checkRemoteWhitelist(getPackageManager().getNameForUid(msgIn.sendingUid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(remoteStatus -> {
                    // Throwing turns a rejection into an error, which the onErrorResumeNext below
                    // maps to false just like a network failure.
                    if (!remoteStatus) {
                        throw new RuntimeException("Request Rejected");
                    }
                })
                .onErrorResumeNext(error -> Single.just(false))
                : Single.just(true);
    }

    /**
     * Requests that fail the whitelist are filtered out and get no reply at all.
     */
    private IBinder getRemoteBinder() {
        RxHandler rxHandler = new RxHandler();

        // Because we have two things (eg listeners) that want to consume this messge stream, we will
        // use the method on our Handler that gives us an rx Observable, and then turn the publish/refcount
        // operators to allow us to multicast the chain, instead of having two separate chains.
        Observable<Message> msgStream = rxHandler.observe()
                .publish()
                .refCount()
                ;

        // Login Message Requests
        getDisposeBag().add(msgStream
                .filter(msgIn -> msgIn.what == AuthService.BindingConstants.MSG_LOGIN)
                .flatMapSingle(msgIn -> {

                    // Responses go to the sender's Messenger.
                    Messenger replyTo = msgIn.replyTo;

                    // arg1 == 1 requests reauth, and any other value does not. The ticket is
                    // queued, and its events are observed until the first completion event
                    // carrying data, which is cast to CloudId.User.
                    return checkWhitelist(msgIn)
                            .filter(allowed -> allowed)
                            .map(allowed -> new WorkTicket(ACTION_LOGIN).put(EXTRA_REAUTH, msgIn.arg1 == 1))
                            .doOnSuccess(ticket -> queue(ticket))
                            .flatMapObservable(ticket -> ticket.observe(Service.this))
                            .filter(ticketEvent -> WorkQueueService.WorkTicket.WorkTicketEvent.isCompletionEvent(ticketEvent)) // Filter on COMPLETED event
                            .filter(ticketEvent -> ticketEvent.data != null) // Ensure data is present
                            .map(ticketEvent -> ticketEvent.data) // Get the data out of the ticket event
                            .cast(CloudId.User.class) // Cast it to the correct type
                            .firstOrError() // Get the first one (since that's all we should expect)
                            .compose(Result.fromSingle())
                            .doOnSuccess(result -> {

                                // On failure or missing data the response carries no bundle, so
                                // the client gets a login response without a user.
                                android.os.Message msgOut = android.os.Message.obtain(null, AuthService.BindingConstants.MSG_LOGIN_RESPONSE, 0, 0);
                                Bundle dataBundle = new Bundle();
                                if(!result.failed() && result.data != null) {
                                    String data = result.data.toJsonString();
                                    dataBundle.putString(AuthService.BindingConstants.EXTRA_USER, data);

                                    msgOut.setData(dataBundle);
                                }
                                RxHandler.reply(replyTo, msgOut);
                            });
                })
                .subscribe(
                        result -> {},
                        error -> {}
                ));

        // Logout Message Requests
        getDisposeBag().add(msgStream
                .filter(msgIn -> msgIn.what == AuthService.BindingConstants.MSG_LOGOUT)
                .flatMapMaybe(msgIn -> {

                    Messenger replyTo = msgIn.replyTo;
                    // The reply is sent on the ticket's first completion event whether or not it
                    // carries data; if the event stream ends without one, no reply is sent.
                    return checkWhitelist(msgIn)
                            .filter(allowed -> allowed)
                            .map(allowed -> new WorkTicket(ACTION_LOGOUT))
                            .doOnSuccess(ticket -> queue(ticket))
                            .flatMapObservable(ticket -> ticket.observe(Service.this))
                            .filter(ticketEvent -> WorkTicket.WorkTicketEvent.EVENT_COMPLETE.contentEquals(ticketEvent.event)) // Filter on COMPLETED event
                            .firstElement() // Get the first one (since that's all we should expect)
                            .doOnSuccess(result -> {
                                android.os.Message msgOut = android.os.Message.obtain(null, AuthService.BindingConstants.MSG_LOGOUT_RESPONSE, 0, 0);
                                RxHandler.reply(replyTo, msgOut);
                            });
                })
                .subscribe(
                        result -> {},
                        error -> {}
                ));

        // This part below registers the handler to a messenger that works over ipc, then returns the binder
        // of the messenger so that remote processes can access this.
        Messenger remoteMessenger = new Messenger(rxHandler);

        // Remote clients reach rxHandler through this binder, and their messages feed msgStream.
        return remoteMessenger.getBinder();
    }



}
