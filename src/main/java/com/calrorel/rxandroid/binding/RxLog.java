/*
 * Returns a Consumer that logs each received value's toString at debug level under the given tag.
 */
package com.calrorel.rxandroid.binding;

import android.util.Log;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class RxLog {
    public static Consumer<Object> d(@NonNull final String tag) {
        return v -> {
            Log.d(tag, v.toString());
        };
    }
}
