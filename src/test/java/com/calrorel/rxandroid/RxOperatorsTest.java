/*
 * Unit tests for the rxandroid helpers: SubjectHelper and Maintainable caching, Result wrapping,
 * and the ZipMap, CollectAndDelay, CompletableQueue and CastFilter operators. Most tests drive
 * their sources by hand with PublishSubject, so each step can be asserted as it happens. The delay
 * test swaps in a TestScheduler through RxJavaPlugins, which the @After reset undoes so later
 * tests get the usual computation scheduler.
 */
package com.calrorel.rxandroid;

import com.calrorel.rxandroid.operator.CastFilter;
import com.calrorel.rxandroid.operator.CollectAndDelay;
import com.calrorel.rxandroid.operator.CompletableQueue;
import com.calrorel.rxandroid.operator.ZipMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subjects.PublishSubject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RxOperatorsTest {

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void maintainLatestFetchesOnceUnlessAskedToUpdate() {
        AtomicInteger fetches = new AtomicInteger();
        Single<Integer> source = Single.fromCallable(fetches::incrementAndGet);
        Single<Integer> once = SubjectHelper.maintainLatest(source);
        // Both gets return 1 because the default maintainLatest fetches from the source once and
        // serves that value again.
        assertEquals(Integer.valueOf(1), once.blockingGet());
        assertEquals(Integer.valueOf(1), once.blockingGet());
        // The counter is shared with once and already stands at 1, so with UPDATE_ALWAYS fetching
        // on every get the two gets yield 2 and then 3.
        Single<Integer> always = SubjectHelper.maintainLatest(source, SubjectHelper.UPDATE_ALWAYS());
        always.blockingGet();
        assertEquals(Integer.valueOf(3), always.blockingGet());
    }

    @Test
    public void latestRefetchesOnlyOnceTheCacheExpires() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // A get within 50 ms of the first is served from the cache; after the 80 ms sleep the next
        // get fetches again, giving 2.
        Single<Integer> fresh = Maintainable.latest(Single.fromCallable(fetches::incrementAndGet), Maintainable.UpdateIf.expired(50, TimeUnit.MILLISECONDS));
        assertEquals(Integer.valueOf(1), fresh.blockingGet());
        assertEquals(Integer.valueOf(1), fresh.blockingGet());
        Thread.sleep(80);
        assertEquals(Integer.valueOf(2), fresh.blockingGet());
    }

    static final class Channel implements Serializable {
        final String name;
        Channel(String name) { this.name = name; }
    }

    @Test
    public void persistServesTheSavedValueAsItsOwnType() {
        AtomicReference<String> saved = new AtomicReference<>("");
        Function<String, Single<Boolean>> save = json -> { saved.set(json); return Single.just(true); };
        Single<String> retrieve = Single.fromCallable(saved::get);
        // The source succeeds here, so the value is written out through save as a string kept in
        // saved.
        Single.just(new Channel("PBS")).compose(Maintainable.<Channel>persist(save, retrieve, (value, time) -> true)).blockingGet();
        // The source fails this time, so the value comes from retrieve and is read back as a
        // Channel, the type given to persist.
        Channel restored = Single.<Channel>error(new IllegalStateException("offline"))
                .compose(Maintainable.<Channel>persist(save, retrieve, (value, time) -> false)).blockingGet();
        assertEquals("PBS", restored.name);
    }

    @Test
    public void resultsCarryDataOrTheFailure() {
        Result<String> ok = Single.just("x").compose(Result.fromSingle()).blockingGet();
        // The error becomes a Result with fail set instead of an error signal, so blockingGet
        // returns rather than throwing.
        Result<String> bad = Single.<String>error(new IllegalStateException("boom")).compose(Result.<String>fromSingle()).blockingGet();
        assertEquals("x", ok.data);
        assertTrue(bad.failed());
        assertEquals("boom", bad.fail.getMessage());
    }

    @Test
    public void zipMapEmitsOneListWhenAllOutstandingWorkEnds() {
        PublishSubject<Observable> work = PublishSubject.create();
        PublishSubject<String> a = PublishSubject.create();
        // ZipMap takes raw Observables as items, each one a piece of work whose outcome goes into
        // the next emitted list.
        TestObserver<Iterable<Result>> lists = work.compose(new ZipMap()).test();
        work.onNext(a);
        // The failure ends this work at once, but the list still waits for a, which has not
        // produced anything yet.
        work.onNext(Observable.error(new RuntimeException("b failed")));
        lists.assertValueCount(0);
        a.onNext("a");
        // A single value from a ends its part even though a never completes; here b's failure,
        // which came first, is at index 0 and a's value at index 1.
        lists.assertValueCount(1);
        List<Result> results = new ArrayList<>();
        lists.values().get(0).forEach(results::add);
        assertEquals("b failed", results.get(0).fail.getMessage());
        assertEquals("a", results.get(1).data);

        PublishSubject<String> c = PublishSubject.create();
        work.onNext(c);
        // The empty work ends at once without a value, so the second list waits only for c.
        work.onNext(Observable.empty());
        c.onNext("c");
        lists.assertValueCount(2);
        // An upstream error passes through as the error of the output.
        work.onError(new IllegalStateException("upstream failed"));
        lists.assertError(IllegalStateException.class);
        // A source that completes after one work still emits its list.
        Observable.<Observable>just(Observable.just("d")).compose(new ZipMap()).test().assertValueCount(1);
    }

    @Test
    public void collectAndDelaySpacesItemsOnePerPeriod() {
        TestScheduler time = new TestScheduler();
        // Routing the computation scheduler to the TestScheduler lets advanceTimeBy decide when
        // each spaced item appears.
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        TestObserver<Integer> out = Observable.just(1, 2, 3).compose(CollectAndDelay.<Integer>interval(1, TimeUnit.SECONDS)).test();
        // The first item comes out at once; each later one waits a further period.
        out.assertValues(1);
        time.advanceTimeBy(1, TimeUnit.SECONDS);
        out.assertValues(1, 2);
        time.advanceTimeBy(1, TimeUnit.SECONDS);
        out.assertValues(1, 2, 3);
        out.assertComplete();

        Observable<Integer> spaced = Observable.just(4, 5).compose(CollectAndDelay.<Integer>interval(1, TimeUnit.SECONDS));
        // Both subscribers get every item and completion within the same two seconds, so each
        // subscription is spaced on its own.
        TestObserver<Integer> one = spaced.test();
        TestObserver<Integer> two = spaced.test();
        time.advanceTimeBy(2, TimeUnit.SECONDS);
        one.assertValues(4, 5).assertComplete();
        two.assertValues(4, 5).assertComplete();
        Observable.<Integer>empty().compose(CollectAndDelay.<Integer>interval(1, TimeUnit.SECONDS)).test().assertComplete();
        Observable.<Integer>error(new IllegalStateException()).compose(CollectAndDelay.<Integer>interval(1, TimeUnit.SECONDS)).test().assertError(IllegalStateException.class);
    }

    @Test
    public void serialQueueRunsOneWorkAtATimeAndReportsEachAndTheDrain() {
        java.util.Map<String, PublishSubject<String>> works = new java.util.HashMap<>();
        List<String> started = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) works.put(name, PublishSubject.create());
        PublishSubject<String> items = PublishSubject.create();
        // The SERIAL coordinator runs one work at a time, doOnSubscribe records when each work
        // starts, and every item is marked EXECUTE.
        TestObserver<CompletableQueue.CompletableQueueEvent<String>> events = items.compose(new CompletableQueue<String>(
                new CompletableQueue.QueuedWorkCoordinator<>(CompletableQueue.QueuedWorkCoordinator.SERIAL),
                name -> works.get(name).doOnSubscribe(d -> started.add(name)),
                name -> CompletableQueue.QueueEdit.EXECUTE)).test();
        items.onNext("a");
        items.onNext("b");
        // b waits in the queue, not started, while a is still running.
        assertEquals(Arrays.asList("a"), started);
        works.get("a").onNext("A");
        works.get("a").onComplete();
        // b starts only once a has completed.
        assertEquals(Arrays.asList("a", "b"), started);
        works.get("b").onError(new RuntimeException("b failed"));
        // The first event carries a's value, the second b's failure, and the last one marks the
        // drained queue.
        assertEquals("A", events.values().get(0).workReport.result);
        assertTrue(events.values().get(1).workReport.failed());
        assertTrue(CompletableQueue.CompletableQueueEvent.isQueueCompletion(events.values().get(events.valueCount() - 1)));
        items.onError(new IllegalStateException("upstream failed"));
        events.assertError(IllegalStateException.class);

        // With a finite source whose work completes at once, the result still arrives as the first
        // event.
        TestObserver<CompletableQueue.CompletableQueueEvent<String>> done = Observable.just("c").compose(new CompletableQueue<String>(
                new CompletableQueue.QueuedWorkCoordinator<>(CompletableQueue.QueuedWorkCoordinator.SERIAL),
                Observable::just, name -> CompletableQueue.QueueEdit.EXECUTE)).test();
        assertEquals("c", done.values().get(0).workReport.result);
    }

    @Test
    public void castFilterKeepsOnlyTheType() {
        // The Integer and the Double are dropped, leaving the Strings in order.
        Observable.<Object>just("a", 1, "b", 2.0).compose(new CastFilter<Object, String>(String.class)).test().assertValues("a", "b");
    }
}
