/*
 * Caches a Single's result in a BehaviorSubject and replays it to later subscribers. The source
 * reruns only when the subject is empty or an updateIf test on the cached value returns true;
 * unlike Maintainable.latest, the test sees only the value and no update time. The subject lives
 * in an Observable.create source shared through publish().refCount(), so concurrent subscribers
 * share one fetch. Toggle holds an on/off flag that such tests can read.
 */
package com.calrorel.rxandroid;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

public class SubjectHelper {

    /**
     * Never requests a refresh, so only the first subscription, while the subject is empty, runs
     * the source.
     */
    public static <T> Function<T, Boolean> UPDATE_ONCE() {
        return val -> false;
    }

    public static <T> Function<T, Boolean> UPDATE_ALWAYS() {
        return val -> true;
    }

    public static <T> Single<T> maintainLatest(Single<T> updateStream) {
        // The same policy as UPDATE_ONCE, written inline.
        return maintainLatest(updateStream, t -> false);
    }

    public static <T> Single<T> maintainLatest(Single<T> updateStream, Function<T, Boolean> updateIf) {
        return maintainLatest(updateStream, updateIf, BehaviorSubject.create());
    }

    public static <T> Single<T> maintainLatest(Single<T> updateStream, Function<T, Boolean> updateIf, BehaviorSubject<T> subject) {
        return Observable.<T>create(new ObservableOnSubscribe<T>() {

            // Allow for preserved BehaviorSubject that maintains history across executions
            private BehaviorSubject<T> mSubject;

            @Override
            public void subscribe(ObservableEmitter<T> e) throws Exception {

                if (mSubject == null) {
                    mSubject = subject;
                }

                // Check current subject value
                T currentValue = mSubject.getValue();

                // A null currentValue short-circuits the ||, so updateIf never receives null. On
                // true the source reruns and the subject takes its result. An error leaves the
                // cached value untouched and reaches the subscriber.
                Disposable disposable = Single.just(currentValue == null || updateIf.apply(currentValue))
                        // Update the subject, or pass on the cached event
                        .flatMap(update -> update ? withUpdateFor(mSubject, updateStream) : withLatestFrom(mSubject, updateStream)
                        ).subscribe(val -> {e.onNext(val); e.onComplete();}, throwable -> e.onError(throwable));

                e.setCancellable(() -> disposable.dispose());
            }
        })
                .publish().refCount().singleOrError();
    }

    public static <T> Single<T> withLatestFrom(BehaviorSubject<T> subject, Single<T> updateStream) {
        // If there is a current value, return that as an observable
        T currentValue = subject.getValue();
        // A cached value wins; with an empty subject this fetches and fills the subject.
        return (currentValue != null) ? Single.just(currentValue) : withUpdateFor(subject, updateStream);
    }

    public static <T> Single<T> withUpdateFor(BehaviorSubject<T> subject, Single<T> updateStream) {
        // Set up side effect to update the BehaviorSubject value on each emission
        return updateStream
                .doOnSuccess(value -> { subject.onNext(value); });
    }


    // A basic boolean stream to hold value on / off that a process can check against to know when to update content
    public static class Toggle {

        private final BehaviorSubject<Boolean> mStateStream;

        public Toggle(boolean initialState) {
            mStateStream = BehaviorSubject.createDefault(initialState);
        }

        public void on() {
            mStateStream.onNext(true);
        }

        public boolean isOn() {
            // The value is never null because the subject starts with a default. on and off here
            // return nothing and take effect immediately.
            return mStateStream.getValue();
        }

        public void off() {
            mStateStream.onNext(false);
        }
    }
}
