/*
 * Turns each upstream item into a unit of work, runs the work's Observable under a pluggable
 * coordinator, and reports finished items, cancelled items and queue drain on one subject. In
 * apply, mQueueEditFunc picks EXECUTE or CANCEL for each item, and the coordinator records the
 * edit. runQueue then diffs the coordinator's current-work list against mCurrentWork, subscribing
 * to new entries and disposing dropped ones. It then reports cancellations and runs again until
 * the coordinator's cancelled list is empty. QueuedWorkCoordinator holds items in a waiting list
 * and promotes them to current work up to an allowance.
 */
package com.calrorel.rxandroid.operator;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.UnicastSubject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompletableQueue<U>
	implements ObservableTransformer<U, CompletableQueue.CompletableQueueEvent<U>> {

	public enum QueueEdit {
		EXECUTE, CANCEL
	}


	/**
	 * Every event reaches downstream through this subject; a UnicastSubject keeps the events made
	 * before its one observer subscribes and hands them on then.
	 */
	private final UnicastSubject<CompletableQueueEvent<U>> mCompleteSubject = UnicastSubject.create();
	/**
	 * Holds the upstream subscription and each work subscription, so one dispose in apply's
	 * doOnDispose stops them all.
	 */
	private final CompositeDisposable mDisposeBag = new CompositeDisposable();

	/**
	 * Maps an upstream item to the Observable that does its work.
	 */
	private final Function<U, Observable> mGetObservableFunc;
	private final Function<U, QueueEdit> mQueueEditFunc;

	private final WorkCoordinator<U> mWorkCoordinator;
	/**
	 * The works this queue has subscribed to; runQueue compares it with the coordinator's
	 * describeWork to learn what to start and what to stop.
	 */
	private final List<Work<U>> mCurrentWork = new ArrayList<>();


	public CompletableQueue(WorkCoordinator<U> workCoordinator,
		Function<U, Observable> getObservableFunc, Function<U, QueueEdit> queueEditFunc) {

		mWorkCoordinator = workCoordinator;
		mGetObservableFunc = getObservableFunc;
		mQueueEditFunc = queueEditFunc;
	}

	/**
	 * With these defaults, every upstream item must itself be an Observable, or the cast throws.
	 * Every item executes, and since BaseWorkCoordinator has no limit, each starts as soon as it
	 * arrives.
	 */
	public CompletableQueue() {
		this(
			new BaseWorkCoordinator<>(),
			(u) -> (Observable) u,
			(u) -> QueueEdit.EXECUTE);
	}


	/* helpers */

	// This and the other two entry points hold this queue's lock, since works and upstream can
	// signal on different threads.
	private synchronized void completeQueueItem(Work<U> work, Object result, Throwable throwable) {

		// remove returns false once the work has left mCurrentWork, so only the first signal from
		// a work's Observable is reported. For example, one that emits 1 then 2 yields a single
		// report with result 1.
		boolean removed = mCurrentWork.remove(work);
		if (removed) {
			mWorkCoordinator.completeWork(work);
			// The work's subscription ends with its first report, and leaves the bag.
			if (work.disposable != null) {
				mDisposeBag.remove(work.disposable);
			}

			// create report
			if (result != null) {
				mCompleteSubject.onNext(
					new CompletableQueueEvent<>(
						new WorkReport<>(work.upstream, result, WorkReport.CompleteType.COMPLETE)));
			} else if (throwable != null) {
				// An error is also reported as COMPLETE, with the throwable stored as result;
				// WorkReport.failed() tells it apart.
				mCompleteSubject.onNext(
					new CompletableQueueEvent<>(
						new WorkReport<>(work.upstream, throwable, WorkReport.CompleteType.COMPLETE)));
			} else {
				// Completion without any value is reported as CANCELLED with a null result.
				mCompleteSubject.onNext(
					new CompletableQueueEvent<>(
						new WorkReport<>(work.upstream, null, WorkReport.CompleteType.CANCELLED)));
			}
			// Runs the queue again so the coordinator can start work freed by this completion or
			// signal that everything is done.
			runQueue();
		}

	}

	private synchronized void addQueueItem(Work work) {
		// The coordinator decides whether the work becomes current at once or waits.
		mWorkCoordinator.incomingWork(work);

		runQueue();
	}


	private synchronized void cancelWorkFor(U workFor) {
		// Runs the queue again only when the coordinator actually found matching work to cancel.
		boolean didCancel = mWorkCoordinator.cancelWorkFor(workFor);
		if (didCancel) {
			runQueue();
		}
	}

	private void runQueue() {
		boolean allComplete = mWorkCoordinator.workIsComplete();
		if (allComplete) {

			// Emitted on every pass that finds the coordinator empty, so it can appear once per
			// drain, not just once per stream.
			mCompleteSubject.onNext(CompletableQueueEvent.newQueueCompleteEvent());

		} else {
			List<Work<U>> worklist = mWorkCoordinator.describeWork();
			// Work does not override equals, so the diff matches entries by identity.
			ListDiff<Work<U>> workDiff = listDiff(worklist, mCurrentWork);

			// add work
			for (Work<U> newWork : workDiff.added) {
				// Added before subscribing so that an Observable emitting during subscribe finds
				// the work in mCurrentWork and can remove it.
				mCurrentWork.add(newWork);
				mDisposeBag.add(newWork
					// subscribe to work
					.disposable(newWork.observable.subscribe((o) -> completeQueueItem(newWork, o, null),
						(throwable) -> completeQueueItem(newWork, null, (Throwable) throwable),
						() -> completeQueueItem(newWork, null, null))));
				// A work that reported while being subscribed is ended now that its subscription is known.
				if (!mCurrentWork.contains(newWork)) {
					mDisposeBag.remove(newWork.disposable);
				}
			}

			// complete work (transparently)
			for (Work<U> removedWork : workDiff.removed) {
				// Work the coordinator dropped from its current list, such as work moved to
				// cancelled, is unsubscribed here without a report of its own.
				mCurrentWork.remove(removedWork);
				mDisposeBag.remove(removedWork.disposable);
			}

			// Check for canceled work
			List<Work<U>> cancelledWork = mWorkCoordinator.describeCancelled();
			for (Work<U> work : cancelledWork) {
				mCompleteSubject.onNext(
					new CompletableQueueEvent<>(new WorkReport<>(work.upstream, null, WorkReport.CompleteType.CANCELLED)));
			}

			// if we canceled work, re-run the queue
			if (mWorkCoordinator.clearCancelled()) {
				runQueue();
			}
		}
	}

	 /* Diff the two lists */
	private static <A> ListDiff<A> listDiff(List<A> newList, List<A> oldList) {

		// Scans both ways with equals. For example, new [a, b] and old [b, c] give added [a] and
		// removed [c].
		ListDiff<A> diff = new ListDiff<>();
		for (A itemInNewList : newList) {
			boolean found = false;
			for (A itemInOldList : oldList) {
				if (itemInNewList.equals(itemInOldList)) {
					found = true;
					break;
				}
			}
			if (!found) {
				diff.added.add(itemInNewList);
			}
		}

		for (A itemInOldList : oldList) {
			boolean found = false;
			for (A itemInNewList : newList) {
				if (itemInOldList.equals(itemInNewList)) {
					found = true;
					break;
				}
			}
			if (!found) {
				diff.removed.add(itemInOldList);
			}
		}
		return diff;
	}


	/* core action */

	@Override public ObservableSource<CompletableQueueEvent<U>> apply(@NonNull Observable<U> upstream) {

		// Upstream is subscribed here when apply runs, not when the returned stream is subscribed.
		mDisposeBag.add(
			upstream.subscribe((emission) -> {

				// A null edit matches neither branch and the item is ignored.
				QueueEdit queueEdit = mQueueEditFunc.apply(emission);
				if (queueEdit == QueueEdit.EXECUTE) {
					Observable observable = mGetObservableFunc.apply(emission);
					addQueueItem(new Work<>(emission, observable));
				} else if (queueEdit == QueueEdit.CANCEL) {
					cancelWorkFor(emission);
				}

			}, mCompleteSubject::onError)
		);

		// Disposing the returned stream disposes upstream and every work subscription held in the
		// bag.
		return mCompleteSubject.doOnDispose(() -> {
			mDisposeBag.dispose();
		});
	}


	/* type helpers */

	private static class ListDiff<A> {

		public ListDiff() {
			this(new ArrayList<>(), new ArrayList<>());
		}

		public ListDiff(List<A> added, List<A> removed) {
			this.added = added;
			this.removed = removed;
		}

		public final List<A> added;
		public final List<A> removed;
	}



	/* work coordination */


	public interface WorkCoordinator<U> {

		/**
		 * CompletableQueue calls the edit methods, then reads describeWork as the set that should
		 * be running. It reports describeCancelled and then empties it with clearCancelled, whose
		 * result decides whether runQueue runs again.
		 */
		void incomingWork(Work<U> work);
		void completeWork(Work<U> work);

		List<Work<U>> describeWork();
		boolean workIsComplete();

		boolean cancelWorkFor(U workFor);
		List<Work<U>> describeCancelled();
		boolean clearCancelled();
	}

	/**
	 * Default coordinator: each incoming work becomes current at once, with no limit on how many
	 * run together.
	 */
	public static class BaseWorkCoordinator<U> implements WorkCoordinator<U> {

		/* Default behavior */

		private final List<Work<U>> mCurrentWork = new ArrayList<>();
		private final List<Work<U>> mCancelledWork = new ArrayList<>();
		/**
		 * While this is null, cancelWorkFor finds nothing and returns false.
		 */
		private WorkSubjectComparator<U> mWorkSubjectComparator;

		public BaseWorkCoordinator() {
			setWorkSubjectComparator(new DefaultWorkSubjectComparator<>());
		}


		public WorkSubjectComparator<U> getWorkSubjectComparator() {
			return mWorkSubjectComparator;
		}

		public void setWorkSubjectComparator(WorkSubjectComparator<U> comparator) {
			mWorkSubjectComparator = comparator;
		}


		@Override public void incomingWork(Work<U> work) {
			mCurrentWork.add(work);
		}

		@Override public void completeWork(Work<U> work) {
			mCurrentWork.remove(work);
		}

		/*
			override this method to change behavior on what work can be canceled.
			or provide an overridden WorkSubjectComparator for different behavior.
		             */
		@Override public boolean cancelWorkFor(U workFor) {
			// Cancels only the first current work whose item matches. completeWork is the
			// overridable one, so in QueuedWorkCoordinator this can promote waiting work. The
			// break right after changing mCurrentWork keeps the for-each from advancing over a
			// modified list.
			boolean didCancel = false;
			WorkSubjectComparator<U> comparator = getWorkSubjectComparator();
			if (comparator != null) {
				for (Work<U> work : mCurrentWork) {
					if (comparator.equals(workFor, work.upstream)) {
						completeWork(work);
						describeCancelled().add(work);
						didCancel = true;
						break;
					}
				}
			}
			return didCancel;
		}

		@Override public List<Work<U>> describeCancelled() {
			return mCancelledWork;
		}

		@Override public boolean clearCancelled() {
			// Tells runQueue whether a further pass is needed.
			boolean isDirty = mCancelledWork.size() > 0;
			mCancelledWork.clear();
			return isDirty;
		}

		@Override public boolean workIsComplete() {
			// Pending cancellations count as unfinished, so completion waits until they have been
			// reported and cleared.
			return (mCurrentWork.size() == 0 && mCancelledWork.size() == 0);
		}

		@Override public List<Work<U>> describeWork() {
			// Returns the live list, which subclasses edit through the move helpers.
			return mCurrentWork;
		}


		/* allow for users to change how work is compared */

		public static final class DefaultWorkSubjectComparator<U> implements WorkSubjectComparator<U> {
			@Override public boolean equals(U subject1, U subject2) {
				return subject1.equals(subject2);
			}
		}

		public interface WorkSubjectComparator<U> {
			boolean equals(U subject1, U subject2);
		}

	}

	/**
	 * Runs the default promotion step, then gives a subclass the three live lists to adjust with
	 * the move helpers.
	 */
	public abstract static class ManualQueuedWorkCoordinator<U> extends QueuedWorkCoordinator<U> {

		public ManualQueuedWorkCoordinator(int allowance) {
			super(allowance);
		}

		@Override protected void updateWork(
			List<Work<U>> currentWork, List<Work<U>> queuedWork, List<Work<U>> cancelledWork) {
			super.updateWork(currentWork, queuedWork, cancelledWork);

			onRectifyWorkState(currentWork, queuedWork, cancelledWork);
		}

		protected abstract void onRectifyWorkState(
			List<Work<U>> currentWork, List<Work<U>> queuedWork, List<Work<U>> cancelledWork);

	}

	public static class QueuedWorkCoordinator<U> extends BaseWorkCoordinator<U> {

		/**
		 * Allowance values: 0 lets any number run at once, 1 runs one at a time.
		 */
		public static final int PARALLEL = 0;
		public static final int SERIAL = 1;
		private int mConcurrentWorkAllowance = PARALLEL;
		/**
		 * Work waiting for a free slot, kept in arrival order.
		 */
		private final List<Work<U>> mQueuedWork = new ArrayList<>();

		public QueuedWorkCoordinator(
			int allowance) { // set to 0 for unlimited, set to other number for specific amount
			concurrentWorkAllowance(allowance);
		}

		public List<Work<U>> describeQueue() {
			return mQueuedWork;
		}

		public QueuedWorkCoordinator<U> concurrentWorkAllowance(int allowance) {
			mConcurrentWorkAllowance = allowance;
			return this;
		}

		/* override default behavior */

		@Override public void incomingWork(Work<U> work) {
			// New work always waits first; updateWork then promotes it if a slot is free.
			mQueuedWork.add(work);

			updateWork(describeWork(), describeQueue(), describeCancelled());
		}

		@Override public void completeWork(Work<U> work) {
			// Frees the slot in the base list before updateWork counts current work.
			super.completeWork(work);

			List<Work<U>> currentWork = describeWork();
			List<Work<U>> queuedWork = describeQueue();
			// The calls below skip updateWork when both lists are empty.
			if (currentWork.size() > 0 || queuedWork.size() > 0) {
				updateWork(describeWork(), describeQueue(), describeCancelled());
			}
		}

		@Override public boolean cancelWorkFor(U workFor) {

			// Current work is searched first; only when none matches is the waiting list searched.
			boolean didCancel = super.cancelWorkFor(workFor);
			if (!didCancel) {
				WorkSubjectComparator<U> comparator = getWorkSubjectComparator();
				if (comparator != null) {
					List<Work<U>> queuedWork = describeQueue();
					for (Work<U> work : queuedWork) {
						if (comparator.equals(workFor, work.upstream)) {
							// Queued work moved to cancelled was never subscribed, yet
							// CompletableQueue still reports it as CANCELLED.
							moveQueuedWorkToCancelled(work);
							updateWork(describeWork(), queuedWork, describeCancelled());
							didCancel = true;
							break;
						}
					}
				}
			}
			return didCancel;
		}

		/* allow for override */
		protected void updateWork(
			List<Work<U>> currentWork, List<Work<U>> queuedWork, List<Work<U>> cancelledWork) {

			int currentWorkSize = currentWork.size();

			// if there is work to be done, do it
			if (queuedWork.size() > 0) {

				// Promotes at most one waiting item per call. For example, an allowance of 2 with
				// 2 running leaves the queue unchanged, while an allowance of 0 always promotes
				// the head.
				if (mConcurrentWorkAllowance == 0 || currentWorkSize < mConcurrentWorkAllowance) {

					// move from queuedWork to mCurrentWork list as we schedule (via base class)
					Work<U> work = queuedWork.get(0); // first queued item
					moveQueuedWorkToCurrent(work);
				}

			}

		}

		/* helpers */
		// Helpers to move from collection to collection.
		// Use these to override various work items, complete cancel
		// and redirect work. use updateWork() to orchestrate behavior

		public void moveQueuedWorkToCurrent(Work<U> work) {
			mQueuedWork.remove(work);
			// Calls the base incomingWork so the work goes straight into the current list rather
			// than back into the queue.
			super.incomingWork(work); // apply edit to base
		}

		public void moveQueuedWorkToCancelled(Work<U> work) {
			mQueuedWork.remove(work);
			describeCancelled().add(
				work); // apply edit to base  (use describe to get the normally described collection regardless of overrides)
		}

		public void moveCurrentWorkToQueued(Work<U> work) {
			describeWork().remove(work); // apply edit to base
			describeQueue().add(work);
		}

		public void moveCurrentWorkToCancelled(Work<U> work) {
			describeWork().remove(work); // apply edit to base
			describeCancelled()
				.add(work); // apply edit to base  (use describe to get the normally described collection regardless of overrides)
		}

		@Override public boolean workIsComplete() {
			// The queue also has to be empty, so waiting work keeps the coordinator from reporting
			// completion.
			return mQueuedWork.size() == 0 && super.workIsComplete();
		}

	}

	/* Event */

	public final static class CompletableQueueEvent<U> {

		/**
		 * workReport is null for QUEUE_COMPLETE events.
		 */
		public final Type type;
		public final WorkReport<U> workReport;

		public CompletableQueueEvent(Type type) {
			this.type = type;
			this.workReport = null;
		}

		public CompletableQueueEvent(WorkReport<U> workReport) {
			type = Type.QUEUEITEM_COMPLETE;
			this.workReport = workReport;
		}

		public static CompletableQueueEvent newQueueCompleteEvent() {
			return new CompletableQueueEvent(Type.QUEUE_COMPLETE);
		}

		public static boolean isQueueCompletion(CompletableQueueEvent event) {
			return event.type == Type.QUEUE_COMPLETE;
		}

		public static boolean isQueueItemEvent(CompletableQueueEvent event) {
			return event.type == Type.QUEUEITEM_COMPLETE;
		}


		public enum Type {
			QUEUEITEM_COMPLETE, QUEUE_COMPLETE
		}
	}


	public static final class WorkReport<U> {

		public enum CompleteType {
			COMPLETE, CANCELLED
		}

		public final U workFor;
		/**
		 * Holds the emitted value, the Throwable for an error, or null for a cancellation or a
		 * valueless completion.
		 */
		public final Object result;
		public final CompleteType completeType;

		public WorkReport(U workFor, Object result, CompleteType completeType) {
			this.workFor = workFor;
			this.result = result;
			this.completeType = completeType;
		}

		public boolean failed() {
			// True only when result is a Throwable; a null result gives false.
			return Throwable.class.isInstance(result);
		}

	}


	public static final class Work<U> {

		public final U upstream;
		public final Observable observable;
		/**
		 * Null until CompletableQueue subscribes to this work and stores the subscription.
		 */
		public Disposable disposable;

		public Work(U upstream, Observable observable) {
			this.upstream = upstream;
			this.observable = observable;
		}

		public Disposable disposable(Disposable disposable) {
			this.disposable = disposable;
			return this.disposable;
		}

	}


}
