/*
 * Supplies a VOD token as a lowercase hex string. It prefers the token from retrieveStoredToken
 * and otherwise binds to the framework server service to read the token bytes it returns.
 * bindToITVFramework is the shared path: it binds, waits for a connected event, and turns the
 * binder into an ITvFramework proxy. obtainITVToken and isITVFrameworkPresent both build on it,
 * but isITVFrameworkPresent reports failures through ITVStatus flags instead of signalling an
 * error.
 */
package com.calrorel.cloudid.accountservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lge.frameworkclient.IClientService;
import com.lge.frameworkclient.ITvFramework;
import com.calrorel.cloudid.TokenAuthenticatorService;
import com.calrorel.rxandroid.binding.RxService;

import io.reactivex.Observable;
import io.reactivex.Single;

public class ITVTokenAuthenticatorService extends TokenAuthenticatorService {

    @Override
    public Single<String> obtainToken(Context context) {
        return obtainCurrentToken(context);
    }

    /**
     * Any error from the stored-token lookup, whatever its cause, switches to reading the token
     * from the framework; an error there reaches the subscriber.
     */
    public static Single<String> obtainCurrentToken(Context context) {

        return retrieveStoredToken(context)
                .onErrorResumeNext(t -> obtainITVToken(context));
    }

    /**
     * Every subscription starts its own bind with BIND_AUTO_CREATE. Only connected events pass, so
     * the stream can emit once per connection, and the proxy is taken from the client service's
     * binder named "ITvFramework".
     */
    static Observable<ITvFramework> bindToITVFramework(Context context) {
        Intent frameworkServer = new Intent()
                .setComponent(new ComponentName(
                        "com.lge.frameworkserver",
                        "com.lge.frameworkserver.FrameworkServerMainService"
                ));

        return Single.just(frameworkServer)
                .flatMapObservable(intent -> RxService.bind(context, intent, Context.BIND_AUTO_CREATE))
                .compose(RxService.BindEvent.connected())
                .map(bindEvent -> IClientService.Stub.asInterface(bindEvent.binder))
                .map(clientService -> ITvFramework.Stub.asInterface(clientService.getFrameworkBinder("ITvFramework")));
    }

    public static Single<ITVStatus> isITVFrameworkPresent(Context context) {
        // One ITVStatus is created per call and filled in place: present is set once a proxy
        // arrives, and functioning is set only if getVodToken returns non-null. Any error,
        // including one thrown by getVodToken, resumes with the object as filled so far, so a
        // failed bind yields present=false, functioning=false.
        return Single.just(new ITVStatus())
                .flatMap(present -> bindToITVFramework(context)
                        .firstOrError()
                        .doOnSuccess(result -> present.present = true)
                        .map(itvFramework -> (itvFramework.getVodToken() != null))
                        .doOnSuccess(success -> present.functioning = success)
                        .map(success -> present)
                        .onErrorResumeNext(Single.just(present))
                );
    }

    /**
     * Takes the first connected proxy. A null token makes bytesToHex throw, which reaches the
     * subscriber as an error.
     */
    public static Single<String> obtainITVToken(Context context) {

        return bindToITVFramework(context)
                .map(itvFramework -> bytesToHex(itvFramework.getVodToken()))
                .firstOrError()
                ;
    }


    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two hex digits, high nibble first, so the output is twice the input
     * length. For example, byte -1 masks to 255 and gives "ff", and byte 10 gives "0a". The 0xFF
     * mask stops sign extension, which would otherwise push v >>> 4 past the 16-entry table for
     * negative bytes.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * toString chooses among three messages: present is checked first, then functioning.
     */
    public static final class ITVStatus {
        public boolean present = false;
        public boolean functioning = false;

        @Override
        public String toString() {
            return !present
                    ? "Not present on device. You will have to supply a VOD token manually to authenticate."
                    : functioning
                    ? "Is present and functioning. We are using the VOD Token supplied by the system."
                    : "Is present but not functioning. The device may not be authorized to supply a VOD token. You may supply a manual token instead."
            ;

        }
    }
}
