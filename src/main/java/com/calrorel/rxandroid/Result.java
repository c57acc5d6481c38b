/*
 * Turns a stream's error into an ordinary item by wrapping each value, or the terminating
 * Throwable, in a Result, through transformers for Observable, Single and Maybe. After an error,
 * an Observable or Maybe ends with that one failure item and then completes, and a Single succeeds
 * with it. Static predicates and mappers then split and unwrap successes and failures in filter
 * and map steps.
 */
package com.calrorel.rxandroid;

import io.reactivex.MaybeTransformer;
import io.reactivex.ObservableTransformer;
import io.reactivex.SingleTransformer;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

/**
 * Result is an RxWrapper that can be used in Rx streams as a substitution for the complete stream error case.
 * This can be used to facilitate error catch/recover within a stream.
 */
public class Result<T> {

    @Deprecated
    public static <T> ObservableTransformer<T, Result<T>> transform() {
        // Behaves the same as fromObservable.
        return upstream -> {

            return upstream
                    .map(data -> { return new Result<>(data);})
                    .onErrorReturn(new Function<Throwable, Result<T>>() {
                        @Override
                        public Result<T> apply(@NonNull Throwable throwable) throws Exception {
                            return new Result<T>(throwable);
                        }
                    });
        };
    }

    public static <T> ObservableTransformer<T, Result<T>> fromObservable() {
        return upstream -> {

            return upstream
                    .map(data -> { return new Result<>(data);})
                    .onErrorReturn(new Function<Throwable, Result<T>>() {
                        @Override
                        public Result<T> apply(@NonNull Throwable throwable) throws Exception {
                            return new Result<T>(throwable);
                        }
                    });
        };
    }

    public static <T> SingleTransformer<T, Result<T>> fromSingle() {
        return upstream -> {

            return upstream
                    .map(data -> { return new Result<>(data);})
                    .onErrorReturn(new Function<Throwable, Result<T>>() {
                        @Override
                        public Result<T> apply(@NonNull Throwable throwable) throws Exception {
                            return new Result<T>(throwable);
                        }
                    });
        };
    }

    public static <T> MaybeTransformer<T, Result<T>> fromMaybe() {
        return upstream -> {

            return upstream
                    .map(data -> { return new Result<>(data);})
                    .onErrorReturn(new Function<Throwable, Result<T>>() {
                        @Override
                        public Result<T> apply(@NonNull Throwable throwable) throws Exception {
                            return new Result<T>(throwable);
                        }
                    });
        };
    }

    /**
     * Takes a raw Result so one predicate serves any element type in filter; a Result counts as
     * failed only when its Throwable is non-null.
     */
    public static Predicate<Result> failures() {
        return result -> result.failed();
    }

    public static Predicate<Result> successes() {
        return result -> !result.failed();
    }

    /**
     * Raw-typed counterpart of data() that returns the payload as Object.
     */
    public static Function<Result, Object> dataAsObject() {
        return result -> (result.data);
    }

    public static <T> Function<Result<T>, T> data() {
        return result -> (result.data);
    }

    public static Function<Result, Throwable> fail() {
        return result -> (result.fail);
    }

    public final T data;
    /**
     * Non-null for failures, and data is then null.
     */
    public final Throwable fail;

    public Result(T data) {
        this(data, null);
    }

    public boolean failed() {
        return fail != null;
    }

    @Override
    public String toString() {
        // Failures print the Throwable's message and successes print the data's toString, e.g.
        // "Result:Data:42" or "Result:Error:timeout".
        return failed() ? "Result:Error:" + fail.getMessage() : "Result:Data:" + data.toString();
    }

    public Result(Throwable exception) {
        // A failed Result carries no data
        this(null, exception);
    }

    /**
     * Keeping this constructor private means callers can only build a data Result or a failure
     * Result, never one that carries both.
     */
    private Result(T data, Throwable fail) {
        this.data = data;
        this.fail = fail;
    }
}
