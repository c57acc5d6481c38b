/*
 * Writes Android debug log lines that start with the current thread name, and wraps that logging
 * as RxJava Consumers and as pass-through Observable and Single transformers. The transformers
 * only add doOnNext/doOnSuccess and doOnError side effects, so items and errors flow on unchanged.
 * An error logs its message and is still delivered downstream.
 */
package com.calrorel.rxandroid;

import android.util.Log;

import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public class Debug {
    public static void log(String tag, String message) {
        // The thread name shows which scheduler ran the callback, giving lines such as
        // "Thread:main, Emission:42".
        Thread myThread = Thread.currentThread();

        Log.d(tag, "Thread:" + myThread.getName() + ", " + message);
    }

    // Log with default toString()
    private static <T> void logEmission(String tag, T emission) throws Exception {
        logEmission(tag, emission, t -> t.toString());
    }

    // Log with custom logging implementation
    private static <T> void logEmission(String tag, T emission, Function<T, String> toStringFunc) throws Exception {
        log(tag, "Emission:" + toStringFunc.apply(emission));
    }

    // Log error
    private static <T> void logError(String tag, Throwable throwable) {
        // Only the Throwable's message is logged, so an error without one appears as "Error:null".
        log(tag, "Error:" + throwable.getMessage());
    }

    // Default Consumer log (to debug)
    public static <T> Consumer<T> log(String tag) {
        // The returned Consumer fits subscribe or doOnNext and logs each item through its
        // toString.
        return t -> logEmission(tag, t);
    }

    // Custom Consumer log
    public static <T> Consumer<T> log(String tag, Function<T, String> toStringFunc) {
        return t -> logEmission(tag, t, toStringFunc);
    }

    // Emit to debug log when pass-through
    public static <T> ObservableTransformer<T, T> logObservable(String tag, String message) {
        // Logs the same fixed message for every item, not the item itself.
        return upstream -> upstream.doOnNext(t -> log(tag, message))
                                .doOnError(throwable -> logError(tag, throwable));
    }

    // Emit to debug log with specified toString when pass-through
    public static <T> ObservableTransformer<T, T> logObservable(String tag, Function<T,String> toStringFunc) {
        return upstream -> upstream.doOnNext(t -> logEmission(tag, t, toStringFunc))
                                .doOnError(throwable -> logError(tag, throwable));
    }

    // Emit to debug log with default toString when pass-through
    public static <T> ObservableTransformer<T, T> logObservable(String tag) {
        return logObservable(tag, t -> t.toString());
    }

    public static <T> SingleTransformer<T, T> logSingle(String tag, String message) {
        // A Single logs at most once, on success, with the fixed message; an error logs its
        // message instead.
        return upstream -> upstream.doOnSuccess(t -> log(tag, message))
                                       .doOnError(throwable -> logError(tag, throwable));
    }

    public static <T> SingleTransformer<T, T> logSingle(String tag, Function<T,String> toStringFunc) {
        return upstream -> upstream.doOnSuccess(t -> logEmission(tag, t, toStringFunc))
                                       .doOnError(throwable -> logError(tag, throwable));
    }

    public static <T> SingleTransformer<T, T> logSingle(String tag) {
        return logSingle(tag, t -> t.toString());
    }
}
