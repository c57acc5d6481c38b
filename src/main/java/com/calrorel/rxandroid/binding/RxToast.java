/*
 * Returns a Consumer that shows each received string as a toast, using length as the duration
 * passed to Toast.makeText.
 */
package com.calrorel.rxandroid.binding;

import android.content.Context;
import android.widget.Toast;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class RxToast {
    public static Consumer<String> makeText(@NonNull final Context context, final int length) {
        return new Consumer<String>() {
            @Override
            public void accept(@NonNull String value) throws Exception {
                Toast.makeText(context, value, length).show();
            }
        };
    }
}
