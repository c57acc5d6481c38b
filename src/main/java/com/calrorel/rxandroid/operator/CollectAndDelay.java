/*
 * Spaces out upstream items so at most one leaves per period. An item reaching an idle stream is
 * emitted at once, and later items wait in a queue that an interval timer drains. The timer stops
 * when the queue empties and restarts on the next arrival. Downstream completes once upstream has
 * completed and the queue is empty, and gets upstream's error. Each subscriber has its own queue
 * and timer, and they are only touched under the queue's lock, since items and ticks can arrive on
 * different threads.
 */
package com.calrorel.rxandroid.operator;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CollectAndDelay {

	public static <T> ObservableTransformer<T, T> interval(long period, TimeUnit unit) {

		return (upstream) -> Observable.defer(() -> Observable.<T>create(
			new ObservableOnSubscribe<T>() {

				Disposable timerDisposable;
				final List<T> mQueue = new ArrayList<>();
				private boolean upstreamDidComplete = false;

				private void applyTimer(ObservableEmitter<? super T> e) {
					// Runs only when no timer exists, so items that arrive while one is ticking
					// stay in mQueue until a later tick.
					if ((timerDisposable == null) && mQueue.size() > 0) {
						e.onNext(mQueue.remove(0));
						timerDisposable = Observable.interval(period, unit).subscribe((time) -> { synchronized (mQueue) {
							if (mQueue.size() == 0) {
								timerDisposable.dispose();
								timerDisposable = null;
								if (upstreamDidComplete) {
									e.onComplete();
								}
							}
							if (mQueue.size() > 0) {
								e.onNext(mQueue.remove(0));
							}
							if (mQueue.size() == 0) {
								if (upstreamDidComplete) {
									e.onComplete();
								}
							}
						}});
					}
				}

				@Override public void subscribe(ObservableEmitter<T> e) throws Exception {


					Disposable upstreamDisposable = upstream.doOnComplete(() -> { synchronized (mQueue) {
						upstreamDidComplete = true;
						// With no timer running nothing is left to send, so downstream completes now.
						if (timerDisposable == null && mQueue.size() == 0) {
							e.onComplete();
						}
					}}).subscribe((s) -> { synchronized (mQueue) {

						mQueue.add(s);

						applyTimer(e);

					}}, error -> { synchronized (mQueue) { e.onError(error); } });
					// Disposing downstream stops both the upstream subscription and any running
					// timer.
					e.setCancellable(() -> {
						upstreamDisposable.dispose();
						if (timerDisposable != null) {
							timerDisposable.dispose();
						}
					});
				}
			}));
	}

}
