/*
 * Adapts Context.startActivity to RxJava, either as a Consumer that starts every intent it
 * receives or as a Single that starts one given intent when subscribed.
 */
package com.calrorel.rxandroid.binding;

import android.content.Context;
import android.content.Intent;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class RxContext {
    public static Consumer<Intent> startActivity(@NonNull final Context context) {
        return new Consumer<Intent>() {
            @Override
            public void accept(@NonNull Intent intent) throws Exception {
                context.startActivity(intent);
            }
        };
    }

    /**
     * Nothing starts until subscription, and each subscriber starts the activity again and then
     * receives the same intent back. An exception from startActivity escapes subscribe, and
     * Single.create turns it into onError.
     */
    public static Single<Intent> startActivity(@NonNull final Context context, @NonNull final Intent intent) {
        return Single.create(new SingleOnSubscribe<Intent>() {
            @Override
            public void subscribe(@NonNull SingleEmitter<Intent> e) throws Exception {
                context.startActivity(intent);
                e.onSuccess(intent);
            }
        });
    }
}
