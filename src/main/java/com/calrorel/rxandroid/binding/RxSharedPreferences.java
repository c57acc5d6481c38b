/*
 * Wraps SharedPreferences writes for RxJava. edit applies caller-supplied changes and commits them
 * synchronously inside a Single, while Editor.putLong returns a Consumer that stores each received
 * value with apply.
 */
package com.calrorel.rxandroid.binding;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class RxSharedPreferences {
    public static Single<Boolean> edit(@NonNull final Context context, @NonNull final String fileName, final int mode, final Consumer<SharedPreferences.Editor> consumer) {
        return Single.create(e -> {
            SharedPreferences prefs = context.getSharedPreferences(fileName, mode);
            SharedPreferences.Editor editor = prefs.edit();
            // The consumer fills the editor first. commit then writes on the subscribing thread,
            // and its boolean result becomes the Single's value. If the consumer throws, the
            // Single errors and nothing is committed.
            consumer.accept(editor);
            e.onSuccess(editor.commit());
        });
    }

    public final static class Editor {
        public static Consumer<Long> putLong(@NonNull final Context context, @NonNull final String fileName, final int mode, final String name) {
            return new Consumer<Long>() {
                @Override
                public void accept(@NonNull Long value) throws Exception {
                    // apply writes in the background and reports no result, unlike the commit used
                    // in edit.
                    context.getSharedPreferences(fileName, mode).edit().putLong(name, value).apply();
                }
            };
        }
    }
}
