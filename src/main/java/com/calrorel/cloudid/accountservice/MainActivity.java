/*
 * A test screen that logs in and out through AuthService against the component chosen for this
 * package. It shows the resulting token, the channel lineup, the VOD token in use and the
 * framework status. A BehaviorSubject of LoginState drives the visible views: the login, logout
 * and error paths push new states and two subscribers redraw. Login runs once on create and again
 * on each login click, and logout runs on each logout click. A custom VOD token, typed in or
 * downloaded from a URL, is stored, after which the shown token is refreshed and a logout followed
 * by a fresh login runs.
 */
package com.calrorel.cloudid.accountservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.view.RxView;
import com.calrorel.cloudid.accountservice.remote.AuthService;
import com.calrorel.net.http.HttpTask;
import com.calrorel.rxandroid.Debug;
import com.calrorel.rxandroid.Result;
import com.calrorel.utils.RegEx;

import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import net.glxn.qrgen.android.QRCode;

public class MainActivity extends Activity {

    /**
     * Holds every long-lived subscription made in onCreate, so onDestroy releases them together.
     */
    private CompositeDisposable mDisposeBag = new CompositeDisposable();
    /**
     * Starts logged out, so the logged-out subscriber draws as soon as it subscribes; each
     * subscriber receives the latest state first.
     */
    private BehaviorSubject<LoginState> mLoginStateSubject = BehaviorSubject.createDefault(new LoginState());

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ComponentName authService = AuthService.getServiceForPackageName(getPackageName());

        setContentView(R.layout.activity_test);

        ViewGroup resultView = findViewById(R.id.result_view);
        ViewGroup errorView = findViewById(R.id.error_view);
        ListView channelListView = findViewById(R.id.channelList);
        ProgressBar progressView = findViewById(R.id.progress);

        final Button loginButton = findViewById(R.id.login_prod);
        final Button logoutButton = findViewById(R.id.logout);
        TextView authZTxt = findViewById(R.id.authztoken);
        TextView vodTxt = findViewById(R.id.vodtoken);
        TextView errorTxt = findViewById(R.id.error_txt);
        TextView itvStatusTxt = findViewById(R.id.itvframeworkstatus);
        ImageButton customizeVodTokenButton = findViewById(R.id.customizeVodToken);
        ImageButton viewVodTokenButton = findViewById(R.id.viewVodToken);

        // Redraws for the logged-out state; the channel list adapter is left as it was.
        mDisposeBag.add(mLoginStateSubject
                .filter(state -> state.state == LoginState.State.LOGGED_OUT)
                .subscribe(state -> {
                    resultView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    logoutButton.setVisibility(View.GONE);
                    loginButton.setVisibility(View.VISIBLE);
                    authZTxt.setText(R.string.no_auth_data);
                    errorTxt.setText("No logged in account.");
                }));

        // A logged-in state without authData is ignored, which leaves the previous view in place.
        mDisposeBag.add(mLoginStateSubject
                .filter(state -> state.state == LoginState.State.LOGGED_IN)
                .filter(state -> state.authData != null)
                .subscribe(state -> {
                    resultView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    logoutButton.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    authZTxt.setText(getAuthDataDisplayString(state.authData));
                    // The channel lineup is passed straight to an ArrayAdapter, which shows each
                    // entry's toString.
                    channelListView.setAdapter(new ArrayAdapter<>(MainActivity.this,
                            android.R.layout.simple_list_item_1, state.authData.channelLineup));
                }));

        // A result counts as failed when it carries a failure or when its data carries an
        // errorMessage. Either way the state goes to logged out, and the data's errorMessage is
        // shown in preference to the failure's message.
        Consumer<Result<AuthService.AuthData>> authConsumer = result -> {
            progressView.setVisibility(View.INVISIBLE);
            if(result.failed() || (result.data != null && result.data.errorMessage != null)) {
                mLoginStateSubject.onNext(new LoginState());
                if(result.data != null && result.data.errorMessage != null) {
                    errorTxt.setText(result.data.errorMessage);
                } else if(result.failed()) {
                    errorTxt.setText(result.fail.getMessage());
                }
            } else {
                mLoginStateSubject.onNext(new LoginState(result.data));
            }
         };

        // Used by the login and logout streams; it only reports, because doOnError does not
        // swallow the error.
        Consumer<Throwable> errorConsumer = t -> {
            progressView.setVisibility(View.INVISIBLE);
            errorTxt.setText(t.getMessage());
            mLoginStateSubject.onNext(new LoginState());
        };

        // A cold Single, so each subscription looks the token up again. Because of
        // Result.fromSingle the token text is set on both outcomes, with a placeholder when the
        // result failed.
        Single<Result<String>> updateUsedVodTokenStream = ITVTokenAuthenticatorService.obtainCurrentToken(MainActivity.this)
                .compose(Result.fromSingle())
                .doOnSuccess(result -> vodTxt.setText(result.failed() ? "No VOD Token available" : result.data))
                ;

        // A cold Single: the empty string only triggers the chain, so the progress bar shows
        // before AuthService.login is called on every subscription.
        Single<Result<AuthService.AuthData>> loginStream = Single
                .just("")
                .doOnSuccess(v -> progressView.setVisibility(View.VISIBLE))
                .flatMap(v -> AuthService.login(MainActivity.this, authService))
                .doOnSuccess(authConsumer)
                .doOnError(errorConsumer)
                ;

        // On success always pushes a logged-out state, whatever the logout result holds.
        Single<LoginState> logoutStream = Single
                .just("")
                .flatMap(v -> AuthService.logout(MainActivity.this, authService))
                .map(result -> new LoginState())
                .doOnSuccess(state -> mLoginStateSubject.onNext(state))
                .doOnError(errorConsumer)
                ;

        // flatMapSingle does not cancel earlier inner streams, so a second click while a login is
        // running starts another login alongside it.
        mDisposeBag.add(RxView.clicks(loginButton)
                .flatMapSingle(v -> loginStream)
                .subscribe());

        mDisposeBag.add(RxView.clicks(logoutButton)
                .flatMapSingle(v -> logoutStream)
                .subscribe());

        // Logs in once at start-up without waiting for a click.
        mDisposeBag.add(loginStream
                .subscribe());

        // Shows one of the three ITVStatus messages.
        mDisposeBag.add(ITVTokenAuthenticatorService.isITVFrameworkPresent(MainActivity.this)
                .subscribe(
                        itvStatus -> itvStatusTxt.setText(itvStatus.toString())
                ));

        // The handlers are empty because the stream's own doOnSuccess already set the text.
        mDisposeBag.add(updateUsedVodTokenStream
                .subscribe(
                        result -> {},
                        error -> {}
                ));

        // Encodes whatever token text is on screen, including the placeholder when no token is
        // available.
        mDisposeBag.add(RxView.clicks(viewVodTokenButton)
                .doOnNext(clicked -> promptVodTokenQR(MainActivity.this, vodTxt.getText().toString()))
                .subscribe()
        );

        mDisposeBag.add(RxView.clicks(customizeVodTokenButton)
                .flatMapMaybe(clicked -> promptForCustomVodToken(MainActivity.this))
                .map(token -> token.trim().replaceAll("[ ,\\n]",""))
                .flatMapMaybe(token -> RegEx.firstMatch("^htt.://", token) != null
                        ? Single.create((SingleEmitter<String> emitter) -> {

                            // The request runs blocking, on the io scheduler chosen below, and the
                            // body bytes are hex-encoded the same way framework tokens are.
                            HttpTask.HttpRequestBase rq = HttpTask.createGet(token);
                            HttpTask.HttpResponse rs = HttpTask.executeSync(rq);
                            emitter.onSuccess(ITVTokenAuthenticatorService.bytesToHex(HttpTask.getContentsAsBytes(rs)));
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .toMaybe()
                        .onErrorComplete() // a failed download keeps the token in use
                        : Maybe.just(token)
                )
                .flatMapSingle(token -> ITVTokenAuthenticatorService.storeToken(MainActivity.this, token))
                .flatMapSingle(success -> updateUsedVodTokenStream)
                .flatMapSingle(x -> logoutStream)
                .flatMapSingle(x -> loginStream)
                .subscribe(
                        success -> {},
                        error -> {},
                        () -> Debug.log("test","complete")
                )
        );
    }

    /**
     * The dialog's subscriptions live in their own bag, which is disposed on dismiss, so QR
     * generation and the Done listener end with the dialog. The QR bitmap is built on the io
     * scheduler and set on the main thread.
     */
    private void promptVodTokenQR(Activity context, String token) {
        final CompositeDisposable dismissDisposeBag = new CompositeDisposable();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_vod_token_qr, null);
        ImageView qrView = dialogView.findViewById(R.id.qrView);
        Button doneButton = dialogView.findViewById(R.id.done_button);

        builder.setView(dialogView);
        final Dialog dialog = builder.create();

        dismissDisposeBag.add(generateQRCodeForToken(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(qrBitmap -> qrView.setImageBitmap(qrBitmap))
        );

        dismissDisposeBag.add(RxView.clicks(doneButton)
                .subscribe(click -> dialog.dismiss())
        );

        dialog.setOnDismissListener(d -> {
            dismissDisposeBag.dispose();
        });

        dialog.show();
    }

    /**
     * The Maybe succeeds with the field's text on Apply and completes on Cancel or on any other
     * dismissal. It never signals an error.
     */
    private Maybe<String> promptForCustomVodToken(Activity context) {

        return Maybe.create(emitter -> {
            final CompositeDisposable dismissDisposeBag = new CompositeDisposable();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Enter custom VOD Token:");

            View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_vodtoken_custom, null);
            EditText txt = dialogView.findViewById(R.id.token_txt);
            Button applyButton = dialogView.findViewById(R.id.applyButton);
            Button cancelButton = dialogView.findViewById(R.id.cancelButton);
            Button clearButton = dialogView.findViewById(R.id.clearButton);

            // Prefills the field with the current token; a lookup failure only shows a toast.
            dismissDisposeBag.add(ITVTokenAuthenticatorService.obtainCurrentToken(MainActivity.this)
                    .subscribe(
                            token -> txt.setText(token),
                            error -> Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show()
                    ));


            builder.setView(dialogView);
            final Dialog dialog = builder.create();

            dialog.show();

            // Dismissal after the emitter has already terminated signals nothing more.
            dialog.setOnDismissListener(d -> {
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            });

            // Apply sends the raw text; the caller does the trimming.
            dismissDisposeBag.add(RxView.clicks(applyButton)
                    .map(clicked -> txt.getText().toString())
                    .subscribe(token -> emitter.onSuccess(token))
            );

            dismissDisposeBag.add(RxView.clicks(cancelButton)
                    .subscribe(clicked -> emitter.onComplete())
            );

            dismissDisposeBag.add(RxView.clicks(clearButton)
                    .subscribe(clicked -> txt.setText(""))
            );

            // Runs when the emitter terminates or is disposed, so Apply and Cancel both close the
            // dialog and release its click subscriptions.
            emitter.setCancellable(() -> {
                dialog.dismiss();
                dismissDisposeBag.dispose();
            });
        });
    }

    /**
     * Single.defer moves encoding to subscription time, so it runs on the scheduler the caller
     * picks rather than when this method is called. The result is a 500×500 bitmap.
     */
    private Single<Bitmap> generateQRCodeForToken(String token) {

        return Single.defer(() -> Single.just(QRCode.from(token)
                .withSize(500,500)
                .bitmap()
        ));
    }

    /**
     * Disposing the bag stops all onCreate subscriptions, including any login or logout still in
     * flight.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDisposeBag.dispose();
    }

    /**
     * Only the token field is shown.
     */
    private String getAuthDataDisplayString(AuthService.AuthData authData) {
        return authData.token;
    }

    /**
     * Joins entries with commas, so {"a","b"} gives "a,b". For a null or empty array, the plurals
     * resource for quantity zero is returned instead.
     */
    private String getChannelsDisplayString(String[] channels) {
        StringBuilder builder = new StringBuilder();

        int channelCount = channels != null ? channels.length : 0;

        for(int i = 0; i < channelCount; i++) {
            builder.append(channels[i]);
            if(i < channels.length - 1) {
                builder.append(",");
            }
        }
        return channelCount > 0 ? builder.toString() : getResources().getQuantityString(R.plurals.channels, channelCount, builder.toString());
    }

    /**
     * An immutable snapshot pushed through the subject. The no-argument constructor gives logged
     * out with null authData, and the one-argument constructor gives logged in.
     */
    private static final class LoginState {
        public enum State {LOGGED_IN, LOGGED_OUT}

        public final State state;
        public final AuthService.AuthData authData;

        public LoginState() {
            this(State.LOGGED_OUT, null);
        }

        public LoginState(AuthService.AuthData authData) {
            this(State.LOGGED_IN, authData);
        }

        private LoginState(State state, AuthService.AuthData authData) {
            this.state = state;
            this.authData = authData;
        }
    }
}
