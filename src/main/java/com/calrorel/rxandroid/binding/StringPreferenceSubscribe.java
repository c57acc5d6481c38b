/*
 * When a Single subscribes, reads one string preference and emits the stored value, or
 * defaultValue when the key is absent.
 */
package com.calrorel.rxandroid.binding;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

final class StringPreferenceSubscribe implements SingleOnSubscribe<String> {
    final Context context;
    final String fileName;
    final int mode;
    final String fieldName;
    final String defaultValue;

    StringPreferenceSubscribe(Context context, String fileName, int mode, String fieldName, String defaultValue) {
        this.context = context;
        this.fileName = fileName;
        this.mode = mode;
        this.fieldName = fieldName;
        this.defaultValue = defaultValue;
    }

    @Override
    public void subscribe(SingleEmitter<String> e) throws Exception {
        // The file is opened on every subscription, so each subscriber gets the value stored at
        // that moment.
        SharedPreferences prefs = context.getSharedPreferences(fileName, mode);
        e.onSuccess(prefs.getString(fieldName, defaultValue));
    }
};
