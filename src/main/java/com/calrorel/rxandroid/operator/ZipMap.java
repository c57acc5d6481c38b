/*
 * Subscribes to each Observable arriving from upstream and gathers one Result per value or error.
 * Whenever no subscribed Observable is still outstanding, the gathered Results go out as one list
 * and the buffer resets. For example, if A and B arrive and both emit before anything else
 * arrives, one list of two Results is emitted. An Observable that completes without a value only
 * stops being outstanding. Lists made before the returned stream is subscribed are kept for it,
 * upstream's error ends it, and the state is only touched under this object's lock, since the
 * Observables may signal on different threads.
 */
package com.calrorel.rxandroid.operator;

import com.calrorel.rxandroid.Result;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.UnicastSubject;

import java.util.ArrayList;
import java.util.List;

public class ZipMap implements ObservableTransformer<Observable, Iterable<Result>> {

	private final UnicastSubject<Iterable<Result>> mCompleteSubject = UnicastSubject.create();
	private final CompositeDisposable mDisposeBag = new CompositeDisposable();

	private final List<Observable> mCurrentWork = new ArrayList<>();
	private final List<Result> mPendingResults = new ArrayList<>();

	/* helpers */

	private synchronized void completeQueueItem(Observable observable, Object result, Throwable throwable) {

		mCurrentWork.remove(observable);
		// A non-null value is wrapped as a result; otherwise the throwable is wrapped. A completion
		// without either adds nothing.
		if (result != null || throwable != null) {
			mPendingResults.add((result != null) ? new Result(result) : new Result(throwable));
		}

		if (mCurrentWork.size() == 0) {
			// Copying before clear keeps the emitted list intact after the buffer is reset.
			mCompleteSubject.onNext(new ArrayList<Result>(mPendingResults));
			mPendingResults.clear();
		}

	}

	/* ObservableTransformer */
	@Override public ObservableSource<Iterable<Result>> apply(@NonNull Observable<Observable> upstream) {

		// Upstream is subscribed when apply runs, and the returned stream's dispose stops it
		// together with every inner subscription.
		mDisposeBag.add(
			upstream.subscribe((o) -> { synchronized (this) {

				mCurrentWork.add(o);
				mDisposeBag.add(o.subscribe((result) -> {
					completeQueueItem(o, result, null);
				}, new Consumer<Throwable>() {
					@Override public void accept(@NonNull Throwable throwable) throws Exception {
						completeQueueItem(o, null, throwable);
					}
				}, () -> { synchronized (this) {
					if (mCurrentWork.contains(o)) {
						completeQueueItem(o, null, null);
					}
				}}));
			}}, mCompleteSubject::onError));

		return mCompleteSubject.doOnDispose(() -> {
			mDisposeBag.dispose();
		});
	}

}
