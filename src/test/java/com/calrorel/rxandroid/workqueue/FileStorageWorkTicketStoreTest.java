/*
 * Checks that FileStorageWorkTicketStore keeps WorkTickets in its file across store instances. It
 * also checks that removal finds a ticket by its id and action, and that clearing leaves nothing
 * to read.
 */
package com.calrorel.rxandroid.workqueue;

import android.content.Context;
import android.os.Looper;

import com.calrorel.rxandroid.WorkQueueService.WorkTicket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileStorageWorkTicketStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Polls a Single for up to 500 rounds of 5 ms, about 2.5 s in all, idling the main looper each
     * round so that results posted there are delivered. It fails on an error and otherwise returns
     * the first value.
     */
    private static <T> T await(Single<T> single) throws InterruptedException {
        TestObserver<T> observer = single.test();
        for (int i = 0; i < 500 && observer.valueCount() == 0 && observer.errorCount() == 0; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        observer.assertNoErrors();
        return observer.values().get(0);
    }

    @Test
    public void ticketsSurviveInTheFileUntilRemovedOrCleared() throws Exception {
        File file = new File(context.getFilesDir(), "tickets");
        FileStorageWorkTicketStore store = new FileStorageWorkTicketStore(file);
        WorkTicket login = new WorkTicket("ACTION_LOGIN").put("EXTRA_REAUTH", true);
        await(store.saveTicket(context, login));
        await(store.saveTicket(context, new WorkTicket("ACTION_LOGOUT")));
        // A new WorkTicket carrying only the saved id and action, without the EXTRA_REAUTH extra,
        // is enough to remove the login ticket.
        await(store.removeTicket(context, new WorkTicket(login.id, login.action)));

        // A second store on the same file must read what the first one wrote, which shows the
        // tickets live in the file and not only in the first store's memory.
        List<WorkTicket> left = await(new FileStorageWorkTicketStore(file).getTickets(context).toList());
        assertEquals(1, left.size());
        assertEquals("ACTION_LOGOUT", left.get(0).action);

        // clearTickets is a Completable; toSingleDefault turns it into a Single so that await can
        // wait on it.
        await(store.clearTickets(context).toSingleDefault(true));
        assertEquals(0, (long) await(store.getTickets(context).count()));
    }
}
