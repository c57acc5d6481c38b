/*
 * Caches the result of a Single in a BehaviorSubject so that repeat subscriptions replay the last
 * value instead of rerunning the source, refetching only when a policy over the cached value and
 * an update time says so. persist adds a JSON round trip through supplied save and retrieve
 * streams and wraps values in TimeStampedValue; latest and maintain keep the time in memory. Each
 * builder keeps its cache state inside an Observable.create source, and publish().refCount() lets
 * concurrent subscribers share one in-flight run. UpdateIf supplies policies, and Toggle is a
 * manual on/off switch for them.
 */
package com.calrorel.rxandroid;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calrorel.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class Maintainable {

    /**
     * saveStream receives the JSON string and its Boolean result is ignored. retrieveStream must
     * emit the stored JSON. updateIf gets the cached value and its stored timestamp.
     */
    public static <T extends Serializable> SingleTransformer<T, T> persist(Function<String, Single<Boolean>> saveStream,
                                                                           Single<String> retrieveStream,
                                                                           BiFunction<T, Long, Boolean> updateIf) {
        return new SingleTransformer<T, T>() {
            @Override
            public SingleSource<T> apply(Single<T> upstream) {
                return Observable.<T>create(new ObservableOnSubscribe<T>() {

                    // Starts empty, so the first subscription goes to retrieveStream; later ones
                    // reuse whatever value was last pushed here.
                    private BehaviorSubject<TimeStampedValue<T>> mSubject = BehaviorSubject.create();

                    // Each subscription first works out updateRequired. If it is true, upstream
                    // runs, and its emission is stamped with the current time, serialized with
                    // Gson and passed to saveStream, and the stamped value is then pushed into the
                    // subject. If it is false, the subject's value is served. The unwrapped value
                    // is emitted and the stream completes. An error from upstream, serialization
                    // or saveStream reaches the subscriber, and the subject keeps its old value.
                    @Override
                    public void subscribe(ObservableEmitter<T> e) throws Exception {
                        // Check current subject value
                        TimeStampedValue<T> currentValue = mSubject.getValue();

                        // If no value in the subject, retrieve the saved content
                        Single<Boolean> populatedStream = Single.just(currentValue != null);

                        // Resolves to whether upstream must run. A cached or retrieved value seeds
                        // the subject and is tested with updateIf against its timestamp. A blank
                        // string, a parse failure or a retrieve error all fall through
                        // onErrorResumeNext to true, which forces a fresh fetch.
                        Single<Boolean> updateRequired = populatedStream.flatMap(isPopulated -> (isPopulated ? Single.just(currentValue) : retrieveStream.doOnSuccess(value -> {
                                    if (StringUtils.isBlank(value)) {
                                        throw new RuntimeException("No json data");
                                    }
                                }).map(value -> {
                                    JsonObject json = new JsonParser().parse(value).getAsJsonObject();
                                    TimeStampedValue<T> stored = new Gson().fromJson(json, new TypeToken<TimeStampedValue<T>>(){}.getType());
                                    // The type token is erased, so the value is read again as the class it was saved from.
                                    stored.value = (T) new Gson().fromJson(json.get("value"), Class.forName(stored.type));
                                    return stored;}))
                                .doOnSuccess(val -> Debug.log("test", "parsed retrieved data"))
                                // Seed subject with retrieved value
                                .doOnSuccess(retrievedValue -> mSubject.onNext(retrievedValue))
                                // Check condition
                                .map(retrievedValue -> updateIf.apply((retrievedValue).value, retrievedValue.timestamp))
                                // In case of error where cannot retrieve from save store, or cannot deserialize...
                                .onErrorResumeNext(Single.just(true)));

                        // On subscribe -- decide whether to retrieve from data store or upstream emission
                        // Rxify the serialization to allow for no one to reuse the timestampValue instance and allow
                        // errors during the serialization to be passed into error data stream
                        // onError, pass on the error up through the resulting Single stream

                        Disposable disposable = updateRequired.flatMap(update -> update ? withUpdateFor(mSubject,
                                upstream.map(emission -> { return new TimeStampedValue<>(emission);})
                                .flatMap(timestampedValue -> Single.just(timestampedValue)
                                        .map(value -> { return new Gson().toJson(value);})
                                        .doOnSuccess(val -> Debug.log("test", "writing data:" + val))
                                        .flatMap(serializedString -> saveStream.apply(serializedString))
                                        .map(bool -> timestampedValue))) :
                                withLatestFrom(mSubject, upstream.map(emission -> { return new TimeStampedValue<>(emission);}))
                        )
                        .doOnSuccess(val -> Debug.log("test", "deploying:" + val))
                        .subscribe(val -> {e.onNext(val.value); e.onComplete();}, throwable -> e.onError(throwable));

                        // Disposing the inner subscription when the downstream cancels stops any
                        // pending retrieve, fetch or save.
                        e.setCancellable(() -> disposable.dispose());
                    }
                })
                        .publish().refCount().singleOrError();
            }
        };
    }

    /**
     * Combines the given policies with UpdateIf.conditions, so upstream reruns when any of them is
     * true. With no policies the result is always false and the value is fetched only once. Each
     * application creates its own subject.
     */
    public static <T> SingleTransformer<T, T> maintain(BiFunction<T, Long, Boolean> ...updateIf) {
        return upstream -> latest(upstream, UpdateIf.conditions(updateIf));
    }

    // Provides latest value to stream and proffers updated data according to a "once" acquiring policy
    public static <T> Single<T> latest(Single<T> updateStream) {
        return latest(updateStream, UpdateIf.once());
    }

    // Provides latest value to stream and proffers updated data according to a supplied acquiring policy
    public static <T> Single<T> latest(Single<T> updateStream, BiFunction<T, Long, Boolean> updateIf) {
        return latest(updateStream, updateIf, BehaviorSubject.create());
    }

    // Provides latest value to stream and proffers updated data according to a supplied acquiring policy
    // and using a custom BehaviorSubject
    public static <T> Single<T> latest(Single<T> updateStream, BiFunction<T, Long, Boolean> updateIf, BehaviorSubject<T> subject) {
        return Observable.<T>create(new ObservableOnSubscribe<T>() {

            // Allow for preserved BehaviorSubject that maintains history across executions
            private BehaviorSubject<T> mSubject;
            // Stays 0 until the first successful update. A policy such as expired therefore sees a
            // very large elapsed time the first time a prefilled custom subject is checked.
            private long lastUpdateMillis = 0;

            @Override
            public void subscribe(ObservableEmitter<T> e) throws Exception {

                if (mSubject == null) {
                    mSubject = subject;
                }

                // Check current subject value
                T currentValue = mSubject.getValue();

                // An empty subject forces an update without asking updateIf; otherwise updateIf
                // sees the cached value and the last update time. The time is recorded only after
                // upstream succeeds, so a failed fetch leaves both the cached value and the clock
                // unchanged.
                Disposable disposable = Single.just(currentValue == null || updateIf.apply(currentValue, lastUpdateMillis))
                        // Pathway for updating the behavior subject
                        .flatMap(update -> update ? withUpdateFor(mSubject, updateStream).doOnSuccess(value -> lastUpdateMillis = System.currentTimeMillis())
                                // Default pathway for passing on cached event
                                : withLatestFrom(mSubject, updateStream)

                        ).subscribe(val -> {e.onNext(val); e.onComplete();}, throwable -> e.onError(throwable));

                e.setCancellable(() -> disposable.dispose());
            }
        })
                .publish().refCount().singleOrError();
    }

    public static <T> Single<T> withLatestFrom(BehaviorSubject<T> subject, Single<T> updateStream) {
        // If there is a current value, return that as an observable
        T currentValue = subject.getValue();
        // When nothing is cached yet, this falls back to a fetch that also fills the subject, so
        // the no-update path still works on the first call.
        return (currentValue != null) ? Single.just(currentValue) : withUpdateFor(subject, updateStream);
    }

    /**
     * The subject is written only after upstream succeeds, so later subscriptions see the new
     * value from then on.
     */
    public static <T> Single<T> withUpdateFor(BehaviorSubject<T> subject, Single<T> updateStream) {
        // Set up side effect to update the BehaviorSubject value on each emission
        return updateStream
                .doOnSuccess(value -> { subject.onNext(value); });
    }

    public static final class TimeStampedValue<T extends Serializable> implements Serializable {
        public T value;
        public long timestamp;
        // The value's class, so that a saved value is read back as that class.
        public String type;

        public TimeStampedValue(T value) {
            this.value = value;
            this.type = value.getClass().getName();
            // The stamp is the wall-clock time at construction, so it marks when upstream produced
            // the value, not when it was saved or read back.
            this.timestamp = System.currentTimeMillis();
        }
    }

    public static class UpdateIf {
        // Create a BiFunction that will emit only the first time
        public static <T> BiFunction<T, Long, Boolean> once() {
            // Never asks for a refresh; together with the empty-subject check, this fetches only
            // the first time.
            return (t, lastUpdateInMillis) -> { return false; };
        }

        // Create a BiFunction that will always emit
        public static <T> BiFunction<T, Long, Boolean> always() {
            return (t, lastUpdateInMillis) -> { return true; };
        }

        // Boolean if cache has expired
        public static <T> BiFunction<T, Long, Boolean> expired(long period, TimeUnit periodUnit) {
            return (t, lastUpdateInMillis) -> {

                long now = System.currentTimeMillis();
                long elapsedSinceLast = now - lastUpdateInMillis;
                long periodMillis = periodUnit.toMillis(period);

                // The comparison is strictly greater. With a period of 5 MINUTES, periodMillis is
                // 300000, so an update 200000 ms ago keeps the cache and one 300001 ms ago
                // triggers a refetch.
                return elapsedSinceLast > periodMillis;
            };
        }

        // Create a BiFunction that will emit if the supplied Toggle is on (and will turn toggle off)
        public static <T> BiFunction<T, Long, Boolean> toggledOn(Toggle updateToggle) {
            return (t, lastUpdateInMillis) -> {
                // Reading the toggle consumes it: a true answer triggers one refresh, and later
                // checks return false until on() is called again.
                boolean currentState = updateToggle.isOn();
                // Turn the Toggle Off when checking current value
                updateToggle.off();
                return currentState;
            };
        }

        // Emit only if one of the supplied conditions is true
        public static <T> BiFunction<T, Long, Boolean> conditions(BiFunction<T, Long, Boolean> ...conditions) {
            return (t, lastUpdateInMillis) -> {

                // Run through each condition -- if any are TRUE, set the value
                boolean requiresUpdate = false;
                // Every condition is evaluated even after one returns true, so side effects such
                // as the toggledOn reset always run; the result is their logical OR.
                for (BiFunction<T, Long, Boolean> condition : conditions) {
                    boolean conditionResult = condition.apply(t, lastUpdateInMillis);

                    // If any are true, set true
                    if (conditionResult) {
                        requiresUpdate = true;
                    }
                }

                return requiresUpdate;
            };
        }
    }

    // A basic boolean stream to hold value on / off that a process can check against to know when to update content
    public static class Toggle {

        private final BehaviorSubject<Boolean> mStateStream;

        public Toggle(boolean initialState) {
            mStateStream = BehaviorSubject.createDefault(initialState);
        }

        /**
         * The state changes when on() is called, not when the returned Single is subscribed; the
         * Single only reports true.
         */
        public Single<Boolean> on() {
            mStateStream.onNext(true);

            return Single.just(true);
        }

        public boolean isOn() {
            return mStateStream.getValue();
        }

        public Single<Boolean> off() {
            mStateStream.onNext(false);

            return Single.just(true);
        }
    }
}
