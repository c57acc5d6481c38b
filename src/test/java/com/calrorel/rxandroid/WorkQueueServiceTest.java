/*
 * Tests cancellation in WorkQueueService with HeldWorkService, whose work never ends and which
 * always allows a new ticket to merge with the running one. Tickets arrive through onStartCommand
 * with request and cancel actions, as Android would deliver them, and the binder's observeTickets
 * stream reports the tickets that are running.
 */
package com.calrorel.rxandroid;

import android.content.Intent;

import com.calrorel.rxandroid.WorkQueueService.WorkTicket;
import com.calrorel.rxandroid.WorkQueueService.WorkTicket.WorkTicketEvent;
import com.calrorel.rxandroid.operator.CompletableQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class WorkQueueServiceTest {

    /** Work that runs until cancelled; a ticket for the same action joins the running one. */
    public static class HeldWorkService extends WorkQueueService {
        /**
         * Observable.never keeps a ticket running, so only a cancel can end it.
         */
        @Override protected Observable getObservableForWorkTicket(WorkTicketAction ticketAction) { return Observable.never(); }
        @Override protected CompletableQueue.WorkCoordinator<WorkTicketAction> onCreateWorkCoordinator() { return new WorkTicketCoordinator(); }
        @Override protected boolean shouldMergeTickets(WorkTicket executingTicket, WorkTicket newTicket) { return true; }
    }

    @Test
    public void aCancelledTicketStopsRunningAndEndsItsObserversKeepingItsOwnEvents() {
        HeldWorkService service = Robolectric.buildService(HeldWorkService.class).create().get();
        TestObserver<Iterable<WorkTicket>> running = ((WorkQueueService.Binder) service.onBind(null)).observeTickets().test();
        WorkTicket first = new WorkTicket("sync");
        WorkTicket joined = new WorkTicket("sync");
        service.onStartCommand(new Intent("ACTION_WORKQUEUE_REQUEST").putExtra("EXTRA_WORKTICKET", first), 0, 1);
        service.onStartCommand(new Intent("ACTION_WORKQUEUE_REQUEST").putExtra("EXTRA_WORKTICKET", joined), 0, 2);
        // Only first is named in the cancel, yet the list checked next is empty, so joined has
        // stopped as well.
        service.onStartCommand(new Intent("ACTION_WORKQUEUE_CANCEL").putExtra("EXTRA_WORKTICKET", first), 0, 3);

        // The latest emission of running tickets is an empty list.
        assertFalse(running.values().get(running.valueCount() - 1).iterator().hasNext());
        // Every event stored on first carries first's id, not joined's, although the two shared
        // one run.
        for (WorkTicketEvent event : first.events) assertEquals(first.id, event.ticketId);
        // Observing the ended ticket gives exactly its cancelled event and then completes.
        TestObserver<WorkTicketEvent> observer = first.observe(service).test();
        observer.assertValueCount(1).assertComplete();
        assertEquals(WorkTicketEvent.EVENT_CANCELLED, observer.values().get(0).event);
    }
}
