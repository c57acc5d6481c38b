/*
 * Runs "work tickets" one after another inside an abstract Android Service and reports their
 * progress as local broadcasts. Tickets come in three ways: start intents built by the static
 * helpers, the protected queue method, or a one-time read from a WorkTicketStore on the first
 * start command. onCreate subscribes several RxJava chains to the start-command stream. Execute
 * actions may be merged into an already started ticket with the same action; otherwise they are
 * saved and announced, then fed with cancel actions into a CompletableQueue that runs the
 * subclass's getObservableForWorkTicket. mCurrentTickets and the save-request map are shared
 * state, changed only by publishWorkEvent. Finished items become store removals, and the service
 * stops itself when the queue completes or a dispose intent arrives.
 */
package com.calrorel.rxandroid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.calrorel.rxandroid.WorkQueueService.WorkTicket.WorkTicketEvent;
import com.calrorel.rxandroid.binding.RxService;
import com.calrorel.rxandroid.operator.CompletableQueue;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class WorkQueueService extends Service {

    /**
     * Intent actions set by the static helpers and matched by content in onCreate's filters;
     * EXTRA_WORKTICKET carries the ticket as a Serializable extra.
     */
    private static final String ACTION_WORKQUEUE_REQUEST = "ACTION_WORKQUEUE_REQUEST";
    private static final String ACTION_WORKQUEUE_CANCEL = "ACTION_WORKQUEUE_CANCEL";
    private static final String ACTION_WORKQUEUE_DISPOSE = "ACTION_WORKQUEUE_DISPOSE";
    private static final String EXTRA_WORKTICKET = "EXTRA_WORKTICKET";

    /**
     * True for request and dispose actions only, not cancel; a command whose intent or action is
     * null gives false.
     */
    public static boolean isWorkQueueRequest(StartCommand startCommand) {
        return startCommand.intent != null
                && startCommand.intent.getAction() != null
                && (ACTION_WORKQUEUE_REQUEST.contentEquals(startCommand.intent.getAction())
                || ACTION_WORKQUEUE_DISPOSE.contentEquals(startCommand.intent.getAction()));
    }

    /**
     * The ticket travels as an intent extra, so the service works on the instance it reads back
     * from that extra. The caller's own object learns of progress only through the broadcasts that
     * observe() listens to. Emits the same ticket once RxService.start emits a component name.
     */
    public static Single<WorkTicket> queue(Context cx, Class<? extends WorkQueueService> clazz, WorkTicket workTicket) {
        return Single.just(new Intent(cx, clazz)
                .setAction(ACTION_WORKQUEUE_REQUEST)
                .putExtra(EXTRA_WORKTICKET, workTicket))
                .flatMap(intent -> RxService.start(cx, intent))
                .flatMap(componentName -> Single.just(workTicket));
    }

    /**
     * Keeps only the first COMPLETE or CANCELLED event. firstOrError signals an error if the event
     * stream ends without one.
     */
    public static Single<WorkTicketEvent> queueForResult(Context cx, Class<? extends WorkQueueService> clazz, WorkTicket workTicket) {
        return queueAndObserve(cx, clazz, workTicket)
                .filter(workTicketEvent -> WorkTicketEvent.isCompletionEvent(workTicketEvent))
                .firstOrError();
    }

    /**
     * observe() is subscribed only after queue's Single succeeds, so the receiver is registered
     * after the start request was handed over.
     */
    public static Observable<WorkTicketEvent> queueAndObserve(Context cx, Class<? extends WorkQueueService> clazz, WorkTicket workTicket) {
        return Single.just(workTicket)
                .flatMap(ticket -> queue(cx, clazz, ticket))
                .flatMapObservable(queuedTicket -> queuedTicket.observe(cx));
    }

    /**
     * A request action with no ticket extra. It passes the start-command filters, so if it is the
     * first start command it triggers the one-time restore of stored tickets, but it adds no new
     * work.
     */
    public static Single<ComponentName> wake(Context cx, Class<? extends WorkQueueService> clazz) {
        return Single.just(new Intent(cx, clazz)
                .setAction(ACTION_WORKQUEUE_REQUEST))
                .flatMap(intent -> RxService.start(cx, intent));
    }

    /**
     * Sends a cancel action carrying the ticket. Whether it hits the running work depends on the
     * coordinator's comparison; WorkTicketCoordinator compares by ticket id.
     */
    public static Single<WorkTicket> cancel(Context cx, Class<? extends WorkQueueService> clazz, WorkTicket workTicket) {
        return Single.just(new Intent(cx, clazz)
                .setAction(ACTION_WORKQUEUE_CANCEL)
                .putExtra(EXTRA_WORKTICKET, workTicket))
                .flatMap(intent -> RxService.start(cx, intent))
                .flatMap(componentName -> Single.just(workTicket));
    }

    /**
     * Dispose action; onCreate answers it with stopSelf, and it is also kept out of the restore
     * path.
     */
    public static Single<ComponentName> stop(Context cx, Class<? extends WorkQueueService> clazz) {
        return Single.just(new Intent(cx, clazz)
                .setAction(ACTION_WORKQUEUE_DISPOSE))
                .flatMap(intent -> RxService.start(cx, intent));
    }

    /**
     * Holds every subscription made in onCreate and each per-ticket save-request subscription, so
     * onDestroy can end all of them together.
     */
    private final CompositeDisposable mDisposeBag;
    /**
     * Hot subject fed by onStartCommand. Each pipeline in onCreate subscribes to it on its own,
     * and commands sent before those subscriptions exist are lost.
     */
    private final PublishSubject<StartCommand> mStartCommandStream;
    /**
     * Tickets given to the protected queue method; merged into the same execute path as intent and
     * restored tickets.
     */
    private final PublishSubject<WorkTicket> mDirectWorkTicketStream;
    /**
     * Tickets that got a START event and no COMPLETE event yet. Used as merge candidates and sent
     * to binder observers as snapshots.
     */
    private final List<WorkTicket> mCurrentTickets;
    /**
     * Copies of tickets to save or remove. Processed in order by one concatMap chain in onCreate.
     */
    private final PublishSubject<WorkTicketStoreEdit> mTicketStoreEditStream;
    /**
     * Keyed by ticket instance; WorkTicket does not override equals or hashCode, so lookup is by
     * identity.
     */
    private final HashMap<WorkTicket, Disposable> mCurrentTicketsSaveRequests;
    private final ReplaySubject<Iterable<WorkTicket>> mCurrentTicketsStream;

    {
        mDisposeBag = new CompositeDisposable();
        mStartCommandStream = PublishSubject.create();
        mDirectWorkTicketStream = PublishSubject.create();
        mCurrentTickets = new ArrayList<>();
        mTicketStoreEditStream = PublishSubject.create();
        mCurrentTicketsSaveRequests = new HashMap<>();
        // Replay size 1 makes a new binder observer get the latest ticket snapshot at once.
        mCurrentTicketsStream = ReplaySubject.createWithSize(1);
    }

    protected CompositeDisposable getDisposeBag() {
        return mDisposeBag;
    }

    protected Observable<StartCommand> getStartCommandStream() {
        return mStartCommandStream;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Single.just(...).subscribe runs synchronously, so the command reaches every pipeline
        // before this method returns.
        Single.just(new StartCommand(intent, flags, startId))
                .subscribe(startCommand -> {
                    mStartCommandStream.onNext(startCommand);
                });
        // START_STICKY lets the system restart the service with a null intent. Every pipeline in
        // onCreate filters null intents out, so such a restart neither restores nor queues
        // anything.
        return START_STICKY;
    }

    /**
     * In-process submission that skips intents. It only takes effect after onCreate has subscribed
     * the execute chain, and it still goes through merging, saving and the START event.
     */
    protected WorkTicket queue(WorkTicket workTicket) {
        mDirectWorkTicketStream.onNext(workTicket);
        return workTicket;
    }

    private WorkTicketStore mTicketStore;

    /**
     * Overridable; the default Binder gives bound clients the stream of current-ticket snapshots.
     */
    protected IBinder createBinder() {
        return new Binder();
    }

    private IBinder mBinder;
    /**
     * Created lazily once, so every onBind call returns the same binder.
     */
    private IBinder getBinder() {
        if (mBinder == null) {
            mBinder = createBinder();
        }
        return mBinder;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    public class Binder extends android.os.Binder {

        public Observable<Iterable<WorkTicket>> observeTickets() {
            return mCurrentTicketsStream;
        }

    }

    @Override
    public void onDestroy() {
        // Also ends the save-request subscriptions of tickets that never completed; the subjects
        // stay but nothing listens to them any more.
        mDisposeBag.dispose();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any start command arrives, because the restore and edit chains read
        // mTicketStore when they run.
        mTicketStore = onCreateWorkTicketStore();

        Observable<Intent> incomingIntentStopStream = getStartCommandStream()
                .filter(startCommand -> startCommand.intent != null)
                .map(startCommand -> startCommand.intent)
                .filter(intent -> intent.getAction() != null)
                .filter(intent ->  ACTION_WORKQUEUE_DISPOSE.contentEquals(intent.getAction()));

        mDisposeBag.add(
                incomingIntentStopStream
                        .subscribe(
                                intent -> {
                                    stopSelf();
                                }
                        )
        );

        Observable<WorkTicket> incomingIntentWorkTicketStream = getStartCommandStream()
                .filter(startCommand -> startCommand.intent != null)
                .map(startCommand -> startCommand.intent)
                .filter(intent -> intent.getAction() != null)
                .filter(intent ->  ACTION_WORKQUEUE_REQUEST.contentEquals(intent.getAction()) && intent.hasExtra(EXTRA_WORKTICKET))
                .map(intent -> intent.getSerializableExtra(EXTRA_WORKTICKET))
                .cast(WorkTicket.class);

        Observable<WorkTicket> incomingIntentCancelTicketStream = getStartCommandStream()
                .filter(startCommand -> startCommand.intent != null)
                .map(startCommand -> startCommand.intent)
                .filter(intent -> intent.getAction() != null)
                .filter(intent ->  ACTION_WORKQUEUE_CANCEL.contentEquals(intent.getAction()) && intent.hasExtra(EXTRA_WORKTICKET))
                .map(intent -> intent.getSerializableExtra(EXTRA_WORKTICKET))
                .cast(WorkTicket.class);

        // CLEAR THE QUEUE ON THE INITIAL EMISSION OF RESTORED TICKETS. THEY SHOULD NOT BE REPLAYED AGAIN AFTER WE HAVE FIRST GOTTEN THEM
        Observable<Result<WorkTicket>> savedWorkTicketStream = getStartCommandStream()
                .filter(startCommand -> startCommand.intent != null)
                .map(startCommand -> startCommand.intent)
                .filter(intent -> intent.getAction() != null)
                .distinctUntilChanged(s -> false) // Only one
                .filter(intent ->  !ACTION_WORKQUEUE_DISPOSE.contentEquals(intent.getAction()))
                .flatMap(intent -> mTicketStore.getTickets(WorkQueueService.this))
                .compose(Result.fromObservable())
                .publish()
                .refCount();

        // Only persistable tickets reach the store. concatMap runs one store call at a time in
        // arrival order, so a ticket's UPDATE always lands before its later REMOVE.
        mDisposeBag.add(
                mTicketStoreEditStream
                        .filter(ticketEdit -> ticketEdit.ticket.allowPersist)
                        .concatMap(ticketEdit -> ticketEdit.operation == WorkTicketStoreEdit.Operation.REMOVE
                                ? mTicketStore.removeTicket(WorkQueueService.this, ticketEdit.ticket).toObservable()
                                : mTicketStore.saveTicket(WorkQueueService.this, ticketEdit.ticket).toObservable()
                                )
                        .subscribe()
        );

        // A failed restore does not retry; it clears the whole store.
        mDisposeBag.add(
                savedWorkTicketStream
                        .filter(Result.failures())
                        .flatMapCompletable(workTicketResult -> mTicketStore.clearTickets(WorkQueueService.this))
                        .subscribe()
        );

        Observable<WorkTicket> savedWorkTicketStreamSuccess = savedWorkTicketStream
                .filter(Result.successes())
                .map(Result.data());

        // The filter has a side effect: when mergeWithCurrentTickets returns true, the ticket has
        // already been attached to a running ticket and gets no work of its own. The START event
        // is published here, before the queue runs the work, so the ticket counts as current for
        // later merges as soon as it is accepted.
        Observable<WorkTicketAction> executeActionStream =
                Observable.merge(
                        incomingIntentWorkTicketStream,
                        savedWorkTicketStreamSuccess,
                        mDirectWorkTicketStream
                    )
                    .map(ticket -> new WorkTicketAction(ticket, WorkTicketAction.Action.EXECUTE))
                    .filter(ticketAction -> !mergeWithCurrentTickets(ticketAction.ticket))
                    // SAVE FIRST
                    .doOnNext(ticketAction -> mTicketStoreEditStream.onNext(new WorkTicketStoreEdit(ticketAction.ticket, WorkTicketStoreEdit.Operation.UPDATE)))
                    // START EVENT
                    .doOnNext(ticketAction -> publishWorkEvent(ticketAction.ticket, new WorkTicketEvent(WorkTicketEvent.EVENT_START)))
                ;

        // Cancel actions skip merging, saving and START events; they go straight to the queue as
        // CANCEL edits.
        Observable<WorkTicketAction> cancelActionStream =
                incomingIntentCancelTicketStream
                        .map(ticket -> new WorkTicketAction(ticket, WorkTicketAction.Action.CANCEL));

        // The queue gets the coordinator, a factory that asks the subclass for the work of each
        // action, and a mapping from action type to queue edit. publish().refCount() lets the
        // single subscriber below drive the whole chain.
        Observable<CompletableQueue.CompletableQueueEvent<WorkTicketAction>> workQueueStream =
                Observable.merge(executeActionStream, cancelActionStream)
                        .compose(new CompletableQueue<>(
                                onCreateWorkCoordinator(),
                                workTicketAction -> getObservableForWorkTicket(workTicketAction),
                                workTicketAction -> WorkTicketAction.Action.CANCEL == workTicketAction.action
                                        ? CompletableQueue.QueueEdit.CANCEL
                                        : CompletableQueue.QueueEdit.EXECUTE
                                ))
                        .doOnNext(queueEvent -> {
                            if (CompletableQueue.CompletableQueueEvent.isQueueItemEvent(queueEvent)) {
                                CompletableQueue.WorkReport<WorkTicketAction> workReport = queueEvent.workReport;
                                if (queueEvent.workReport.completeType == CompletableQueue.WorkReport.CompleteType.COMPLETE) {
                                    // The work's result becomes the event's data only if it is
                                    // Serializable, because the event travels in an intent extra.
                                    // A String result is carried as data; any other
                                    // non-Serializable result is sent as null.
                                    publishWorkEvent(workReport.workFor.ticket, new WorkTicketEvent(WorkTicketEvent.EVENT_COMPLETE, workReport.result instanceof Serializable ? (Serializable) workReport.result : null));
                                } else if (workReport.completeType == CompletableQueue.WorkReport.CompleteType.CANCELLED) {
                                    publishWorkEvent(workReport.workFor.ticket, new WorkTicketEvent(WorkTicketEvent.EVENT_CANCELLED, null));
                                }
                            }
                        })
                        .doOnNext(queueEvent -> {
                            if (CompletableQueue.CompletableQueueEvent.isQueueItemEvent(queueEvent)) {
                                // Every finished item, whether completed or cancelled, asks the
                                // store to remove its ticket. This runs after the event publish
                                // above in the same doOnNext order.
                                mTicketStoreEditStream.onNext(new WorkTicketStoreEdit(queueEvent.workReport.workFor.ticket, WorkTicketStoreEdit.Operation.REMOVE));
                            }

                        })
                        .publish()
                        .refCount();

        mDisposeBag.add(
            workQueueStream.subscribe(queueEvent -> {
                // The service stops itself once the queue emits its completion event, not after
                // each item.
                if (CompletableQueue.CompletableQueueEvent.isQueueCompletion(queueEvent)) {
                        stopSelf();
                    }
                })
        );

    }

    /**
     * Only the first started ticket with the same action string is considered. Example: running A
     * and B both have action "sync" and a new C "sync" arrives; only A is checked, and if
     * shouldMergeTickets says no, false is returned without looking at B. A ticket with allowMerge
     * false is never merged.
     */
    private boolean mergeWithCurrentTickets(WorkTicket ticket) {
        if (ticket.allowMerge && mCurrentTickets != null) {
            for (WorkTicket checkTicket : mCurrentTickets) {
                if (ticket.action.contentEquals(checkTicket.action)) {
                    boolean shouldMergeTickets = shouldMergeTickets(ticket, checkTicket);
                    if (shouldMergeTickets) {
                        // From here on, the running ticket forwards its events to the new one, so
                        // the new ticket's observers see the running work's result.
                        checkTicket.merge(this, ticket);
                    }
                    return shouldMergeTickets;
                }
            }

        }
        return false;
    }

    /**
     * Default never merges, so every ticket runs separately. mergeWithCurrentTickets passes the
     * incoming ticket as the first argument and the already started one as the second.
     */
    protected boolean shouldMergeTickets(WorkTicket executingTicket, WorkTicket newTicket) {
        return false;
    }

    /**
     * START and the completion events (COMPLETE or CANCELLED) update the current-ticket
     * bookkeeping; every event type is then broadcast through the ticket itself.
     */
    protected void publishWorkEvent(WorkTicket ticket, WorkTicketEvent event) {
        if (WorkTicketEvent.EVENT_START.contentEquals(event.event)) {
            mCurrentTickets.add(ticket);
            // Sends a copy, so observers never hold the list this class keeps changing.
            mCurrentTicketsStream.onNext(new ArrayList<>(mCurrentTickets));
            // ADD SAVE REQUEST
            Disposable ticketSaveRequestDisposable = ticket.getRequestSaveStream()
                    .map(workTicket -> new WorkTicketStoreEdit(workTicket, WorkTicketStoreEdit.Operation.UPDATE))
                    .subscribe(ticketEdit -> {
                        mTicketStoreEditStream.onNext(ticketEdit);
                    });
            // Kept in both places: the bag ends it on destroy if COMPLETE never comes, and the map
            // lets COMPLETE end just this one.
            mDisposeBag.add(ticketSaveRequestDisposable);
            mCurrentTicketsSaveRequests.put(ticket, ticketSaveRequestDisposable);
        } else if (WorkTicketEvent.isCompletionEvent(event)) {
            // Found by identity, which works because the queue reports the same ticket instance
            // that START registered.
            Disposable ticketSaveRequestDisposable = mCurrentTicketsSaveRequests.get(ticket);
            if (ticketSaveRequestDisposable != null) {
                ticketSaveRequestDisposable.dispose();
            }
            mCurrentTicketsSaveRequests.remove(ticket);
            mCurrentTickets.remove(ticket);
            mCurrentTicketsStream.onNext(new ArrayList<>(mCurrentTickets));
        }
        // Also forwarded to any tickets merged into this one.
        ticket.publish(this, event);
    }

    protected WorkTicketStore onCreateWorkTicketStore() {
        // Default store saves nothing and restores nothing.
        return new NoOpWorkTicketStore();
    }

    protected CompletableQueue.WorkCoordinator<WorkTicketAction> onCreateWorkCoordinator() {
        return new CompletableQueue.BaseWorkCoordinator<>();
    }

    /**
     * Supplies the work for a ticket action. A Serializable result reported for it becomes the
     * data of the COMPLETE event.
     */
    protected abstract Observable getObservableForWorkTicket(WorkTicketAction ticketAction);

    /**
     * Raw arguments of one onStartCommand call; intent may be null after a sticky restart.
     */
    public static final class StartCommand implements Serializable {
        public final Intent intent;
        public final int flags;
        public final int startId;

        public StartCommand(Intent intent, int flags, int startId) {
            this.intent = intent;
            this.flags = flags;
            this.startId = startId;
        }
    }

    /**
     * Pairs a ticket with EXECUTE or CANCEL, the unit that CompletableQueue and the coordinator
     * handle.
     */
    public static final class WorkTicketAction {
        public final WorkTicket ticket;
        public final Action action;

        public WorkTicketAction(WorkTicket ticket, Action action) {
            this.ticket = ticket;
            this.action = action;
        }

        public enum Action {
            EXECUTE, CANCEL
        }
    }

    /**
     * The id is the identity that survives copies: intent round trips, store copies and broadcasts
     * all match tickets by id, not by instance. events is the history this instance has published.
     * mergedTickets receive every later event. The save stream is transient, so a ticket read from
     * an intent or store has none until getRequestSaveStream is called.
     */
    public static final class WorkTicket implements Serializable {
        private static final String EXTRA_TICKET_ID = "EXTRA_TICKET_ID";
        private static final String EXTRA_TICKET_ACTION = "EXTRA_TICKET_ACTION";
        private static final String EXTRA_EVENT = "event";
        private static final String ACTION_PUBLISH = "WorkTicketPublish";
        public final String id;
        public final String action;
        public final HashMap<String, Serializable> values;
        public final List<WorkTicketEvent> events;
        private final List<WorkTicket> mergedTickets;
        private transient PublishSubject<WorkTicket> mRequestSaveStream;
        private boolean allowMerge = true;
        public boolean allowPersist = true;

        //region CLONE FOR STORE
        private WorkTicket copy() {
            // The copy has new values and events containers, but the objects inside them are
            // shared. It drops merged tickets and gets its own save stream.
            return new WorkTicket(id, action, copyValues(), copyEvents())
                    .allowPersist(allowPersist)
                    .allowMerge(allowMerge);
        }

        private HashMap<String, Serializable> copyValues() {
            HashMap<String, Serializable> r = new HashMap<>();
            for (String key : values.keySet()) {
                r.put(key, get(key));

            }
            return r;
        }

        private List<WorkTicketEvent> copyEvents() {
            List<WorkTicketEvent> r = new ArrayList<>();
            for (WorkTicketEvent event : events) {
                r.add(event);
            }
            return r;
        }
        //endregion

        public WorkTicket(String id, String action, HashMap<String, Serializable> values, List<WorkTicketEvent> events) {
            // values and events are used as given, not copied, so the caller's map and list become
            // this ticket's state.
            this.id = id;
            this.action = action;
            this.values = values;
            this.events = events;
            this.mergedTickets = new ArrayList<>();
            mRequestSaveStream = PublishSubject.create();
        }

        public WorkTicket(String action) {
            // A random UUID gives each new ticket an id unlikely to collide, which matters because
            // observers and the coordinator match on it.
            this(UUID.randomUUID().toString(), action);
        }

        public WorkTicket(String id, String action) {
            this(id, action, new HashMap<>());
        }

        public WorkTicket(String id, String action, HashMap<String, Serializable> values) {
            this(id, action, values, new ArrayList<>());
        }

        public WorkTicket allowMerge(boolean value) {
            allowMerge = value;
            return this;
        }

        public WorkTicket allowPersist(boolean value) {
            allowPersist = value;
            return this;
        }

        private void merge(Context cx, WorkTicket ticket) {
            // The new ticket is told which running ticket absorbed it: the MERGED event's data is
            // the running ticket's id. Past events are then replayed onto it. Example: running A
            // has [START]; merged B gets MERGED with A's id, then START, and later A's COMPLETE is
            // forwarded so B's observers finish too.
            ticket.publish(cx, new WorkTicketEvent(WorkTicketEvent.EVENT_MERGED, id));
            mergedTickets.add(ticket);
            for (WorkTicketEvent event : events) {
                // A copy, so this ticket's own events keep its id.
                ticket.publish(cx, new WorkTicketEvent(event.event, event.data, event.message));
            }
        }

        /**
         * Returns this so calls can be chained when a ticket is built.
         */
        public WorkTicket put(String key, Serializable value) {
            values.put(key, value);
            return this;
        }

        public Serializable get(String key) {
            return values.get(key);
        }

        public boolean contains(String key) {
            return values.containsKey(key);
        }

        private Observable<WorkTicket> getRequestSaveStream() {
            // Needed after deserialization, because the transient field comes back null.
            if (mRequestSaveStream == null) {
                mRequestSaveStream = PublishSubject.create();
            }
            return mRequestSaveStream;
        }

        public void publish(Context context, WorkTicketEvent ticketEvent) {
            publish(context, ticketEvent, false);
        }

        /**
         * Stamps the event with this ticket's id, records it, and broadcasts it.
         * LocalBroadcastManager reaches only receivers in this process. Merged tickets re-publish
         * the same event under their own ids with the same requestSave flag. The save request
         * reaches the service only if it subscribed at START.
         */
        public void publish(Context context, WorkTicketEvent ticketEvent, boolean requestSave) {
            ticketEvent.ticketId = id;
            events.add(ticketEvent);
            Intent intent = new Intent(ACTION_PUBLISH);
            intent.putExtra(EXTRA_TICKET_ID, id);
            intent.putExtra(EXTRA_TICKET_ACTION, action);
            intent.putExtra(EXTRA_EVENT, ticketEvent);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            if (mergedTickets.size() > 0) {
                for (WorkTicket ticket : mergedTickets) {
                    // Each merged ticket gets its own copy, so this ticket's event keeps its id.
                    ticket.publish(context, new WorkTicketEvent(ticketEvent.event, ticketEvent.data, ticketEvent.message), requestSave);
                }
            }
            if (requestSave) {
                if (mRequestSaveStream != null) {
                    mRequestSaveStream.onNext(WorkTicket.this);
                }
            }
        }

        public Observable<WorkTicketEvent> observe(Context context) {
            // Registers a receiver for this ticket's id and finishes the stream on COMPLETE or
            // CANCELLED; the cancellable unregisters the receiver on dispose or completion.
            return Observable.create(e -> {

                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String incomingTicketId = intent.getStringExtra(EXTRA_TICKET_ID);
                        if (id.contentEquals(incomingTicketId)) {
                            if (intent.hasExtra(EXTRA_EVENT)) {
                                WorkTicketEvent event = (WorkTicketEvent) intent.getSerializableExtra(EXTRA_EVENT);
                                if (event != null) {
                                    e.onNext(event);
                                    if (WorkTicketEvent.isCompletionEvent(event)) {
                                        e.onComplete();
                                    }
                                }
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter(ACTION_PUBLISH);
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

                e.setCancellable(() -> LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver));

                // EMIT THE LATEST EVENT FIRST
                if (events.size() > 0) {
                    // Replays this instance's latest event after registration. On the caller's own
                    // copy, which publishes nothing, the history may be empty. A completion event
                    // also ends the stream.
                    WorkTicketEvent latest = events.get(events.size() - 1);
                    e.onNext(latest);
                    if (WorkTicketEvent.isCompletionEvent(latest)) {
                        e.onComplete();
                    }
                }
            });
        }

        /**
         * Receives events of every ticket and never completes by itself; each event's ticketId
         * tells which ticket it belongs to.
         */
        public static Observable<WorkTicketEvent> observeAll(Context context) {
            return Observable.create(e -> {
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.hasExtra(EXTRA_EVENT)) {
                            WorkTicketEvent event = (WorkTicketEvent) intent.getSerializableExtra(EXTRA_EVENT);
                            if (event != null) {
                                e.onNext(event);
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter(ACTION_PUBLISH);
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
                e.setCancellable(() -> LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver));
                });
        }

        /**
         * ticketId is filled in by WorkTicket.publish, not by the constructors; data must be
         * Serializable so it fits in the broadcast intent.
         */
        public static class WorkTicketEvent implements Serializable {
            public static final String EVENT_START = "EVENT_START";
            public static final String EVENT_MERGED = "EVENT_MERGED";
            public static final String EVENT_COMPLETE = "EVENT_COMPLETE";
            public static final String EVENT_CANCELLED = "EVENT_CANCELLED";
            public String ticketId;
            public final String event;
            public final Serializable data;
            public String message;

            public WorkTicketEvent(String event) {
                this(event, null, null);
            }

            public WorkTicketEvent(String event, Serializable data) {
                this(event, data, null);
            }

            public WorkTicketEvent(String event, Serializable data, String message) {
                this.event = event;
                this.data = data;
                this.message = message;
            }

            /**
             * START and MERGED are not completion events; only COMPLETE and CANCELLED end
             * observe() and queueForResult.
             */
            public static boolean isCompletionEvent(WorkTicketEvent event) {
                return event.isType(WorkTicketEvent.EVENT_COMPLETE)
                        || event.isType(WorkTicketEvent.EVENT_CANCELLED);
            }

            public boolean isType(String type) {
                return event.contentEquals(type);
            }

        }

    }


    /////////////////////////////////////////////////////////////////////////
    //region TICKET STORE
    /////////////////////////////////////////////////////////////////////////
    private static final class WorkTicketStoreEdit {
        /**
         * Store edits are handled later by concatMap, so each holds a copy taken at edit time;
         * store implementations never get the live instance that the running work changes.
         */
        public final WorkTicket ticket;
        public final Operation operation;

        public WorkTicketStoreEdit(WorkTicket ticket, Operation operation) {
            this.ticket = ticket.copy(); // COPY THE TICKET!
            this.operation = operation;
        }

        public enum Operation {
            UPDATE, REMOVE
        }

    }

    /**
     * getTickets is read once, on the first qualifying start command, and each ticket it emits is
     * executed. saveTicket and removeTicket get only persistable copies, and clearTickets runs
     * when that read fails.
     */
    public static interface WorkTicketStore {

        public abstract Observable<WorkTicket> getTickets(Context cx);

        public abstract Single<WorkTicket> saveTicket(Context cx, WorkTicket ticket);

        public abstract Single<WorkTicket> removeTicket(Context cx, WorkTicket ticket);

        public abstract Completable clearTickets(Context cx);

    }

    public static final class NoOpWorkTicketStore implements WorkTicketStore {

        public Observable<WorkTicket> getTickets(Context cx) {
            // Completes at once with no items, so a restore yields nothing.
            return Observable.create(e -> e.onComplete());
        }

        @Override
        public Single<WorkTicket> saveTicket(Context cx, WorkTicket ticket) {
            return Single.just(ticket);
        }

        @Override
        public Single<WorkTicket> removeTicket(Context cx, WorkTicket ticket) {
            return Single.just(ticket);
        }

        @Override
        public Completable clearTickets(Context cx) {
            return Completable.complete();
        }

    }
    //endregion


    /////////////////////////////////////////////////////////////////////////
    //region COORDINATOR
    /////////////////////////////////////////////////////////////////////////
    public static class WorkTicketCoordinator extends CompletableQueue.ManualQueuedWorkCoordinator<WorkTicketAction> {
        /**
         * Rules run in insertion order on each work-state change; for cancellers, the first one
         * that claims a ticket decides.
         */
        private final List<Rule> mRules;
        private final List<Canceller> mCancellers;

        {
            mRules = new ArrayList<>();
            mCancellers = new ArrayList<>();
            // Work items count as equal when their tickets share an id, so a cancel action built
            // from a deserialized copy still matches the running EXECUTE item.
            setWorkSubjectComparator((subject1, subject2) -> subject1.ticket.id.contentEquals(subject2.ticket.id));
        }

        public WorkTicketCoordinator() {
            super(0);
        }

        public WorkTicketCoordinator addRule(Rule rule) {
            mRules.add(rule);
            return this;
        }

        public WorkTicketCoordinator removeRule(Rule rule) {
            mRules.remove(rule);
            return this;
        }

        public WorkTicketCoordinator addCanceller(Canceller canceller) {
            mCancellers.add(canceller);
            return this;
        }

        public WorkTicketCoordinator removeCanceller(Canceller canceller) {
            mCancellers.remove(canceller);
            return this;
        }

        @Override
        protected void onRectifyWorkState(
                List<CompletableQueue.Work<WorkTicketAction>> currentWork,
                List<CompletableQueue.Work<WorkTicketAction>> queuedWork,
                List<CompletableQueue.Work<WorkTicketAction>> cancelledWork) {

            // Each rule sees current and queued work and may call the dequeue or cancel helpers
            // below; the cancelled list is not passed on.
            for (Rule rule : mRules) {
                rule.onWorkStateChange(this, currentWork, queuedWork);
            }

        }

        @Override
        public boolean cancelWorkFor(WorkTicketAction ticketAction) {

            // The first matching canceller's answer is returned directly, and the default cancel
            // does not run for that ticket.
            for (Canceller canceller : mCancellers) {
                if (canceller.isCancelTicket(ticketAction.ticket)) {
                    return canceller.onCancelRequest(this, ticketAction.ticket);

                }
            }

            return super.cancelWorkFor(ticketAction);

        }

        public boolean ticketExistsForQuery(List<CompletableQueue.Work<WorkTicketAction>> workList, WorkListTicketQuery query) {
            // True when at least one item matches.
            List<CompletableQueue.Work<WorkTicketAction>> tickets = queryForTickets(workList, query);
            return (tickets.size() > 0);
        }

        public List<CompletableQueue.Work<WorkTicketAction>> queryForTickets(List<CompletableQueue.Work<WorkTicketAction>> workList, WorkListTicketQuery query) {
            // Keeps the items that match, in list order; an empty list gives an empty result.
            List<CompletableQueue.Work<WorkTicketAction>> r = new ArrayList<>();
            for (CompletableQueue.Work<WorkTicketAction> work : workList) {
                if (query.matches(work)) {
                    r.add(work);
                }
            }
            return r;
        }

        public void dequeueTicketsForQuery(WorkListTicketQuery query, boolean allowFirst) {
            // Example: items w1, w2, w3 from describeWork() match. With allowFirst true, w2 and w3
            // go back to the queue and w1 stays; with allowFirst false, all three move. If there
            // are no more matches than the kept count, nothing moves.
            List<CompletableQueue.Work<WorkTicketAction>> tickets = queryForTickets(describeWork(), query);
            if (tickets.size() > (allowFirst ? 1 : 0)) {
                for (int i = allowFirst ? 1 : 0; i < tickets.size(); i += 1) {
                    CompletableQueue.Work<WorkTicketAction> work = tickets.get(i);

                    moveCurrentWorkToQueued(work);

                }

            }

        }

        public boolean cancelTicketsForQuery(WorkListTicketQuery query) {
            boolean r = false;
            // The query results are new lists, so moving items while iterating does not disturb
            // the loop.
            List<CompletableQueue.Work<WorkTicketAction>> currentTickets = queryForTickets(describeWork(), query);
            if (currentTickets.size() > 0) {
                r = true;
                for (int i = 0; i < currentTickets.size(); i += 1) {
                    CompletableQueue.Work<WorkTicketAction> work = currentTickets.get(i);

                    moveCurrentWorkToCancelled(work);
                }
            }

            // The queue is checked separately, so matches both running and waiting are cancelled;
            // the result is true if either list had a match.
            List<CompletableQueue.Work<WorkTicketAction>> queuedTickets = queryForTickets(describeQueue(), query);
            if (queuedTickets.size() > 0) {
                r = true;
                for (int i = 0; i < queuedTickets.size(); i += 1) {
                    CompletableQueue.Work<WorkTicketAction> work = queuedTickets.get(i);

                    moveQueuedWorkToCancelled(work);
                }
            }

            return r;

        }

        /**
         * Called on each work-state change with the coordinator, so it can rearrange work through
         * its public helpers.
         */
        public static interface Rule {

            void onWorkStateChange(
                    WorkTicketCoordinator coordinator,
                    List<CompletableQueue.Work<WorkTicketAction>> currentWork,
                    List<CompletableQueue.Work<WorkTicketAction>> queuedWork);

        }

        /**
         * isCancelTicket claims a ticket; onCancelRequest then handles the cancel and returns the
         * result cancelWorkFor gives back.
         */
        public interface Canceller {

            boolean isCancelTicket(WorkTicket ticket);

            boolean onCancelRequest(WorkTicketCoordinator coordinator, WorkTicket ticket);

        }

        /**
         * Predicate used by the query, dequeue and cancel helpers to select work items.
         */
        public static interface WorkListTicketQuery {

            boolean matches(CompletableQueue.Work<WorkTicketAction> work);

        }

    }
    //endregion

}
