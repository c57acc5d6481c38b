/*
 * Robolectric tests that push values through the rxandroid binding helpers and check what each one
 * does to the shadowed platform: toasts, log entries, shared preferences, started activities and
 * handler messages. Most assertions read the effect back through a Robolectric shadow or the
 * Context API rather than through the helper's return value. The exception is startActivity, whose
 * Single is expected to hand back the Intent it was given.
 */
package com.calrorel.rxandroid.binding;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.calrorel.rxandroid.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RxBindingTest {

    /**
     * Every binding below writes through this one application context, so the toast, log,
     * preference and activity-start shadows all see the same app.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void streamsShowToastsWriteLogsAndPreferencesAndStartActivities() {
        Observable.just("Signed in").subscribe(RxToast.makeText(context, Toast.LENGTH_LONG));
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());

        Observable.just(42).subscribe(RxLog.d("account"));
        assertEquals("42", ShadowLog.getLogsForTag("account").get(0).msg);
        // Observable.error emits on the subscribing thread, so the expected message can be built
        // from Thread.currentThread(). Both consumers are given so the error is consumed here and
        // not raised as an unhandled RxJava error.
        Observable.error(new RuntimeException("boom")).compose(Debug.logObservable("debug", "item")).subscribe(v -> { }, e -> { });
        assertEquals("Thread:" + Thread.currentThread().getName() + ", Error:boom", ShadowLog.getLogsForTag("debug").get(0).msg);

        // edit returns a Single; blockingGet waits for it, so the change is in place before the
        // preferences are read back below.
        RxSharedPreferences.edit(context, "prefs", Context.MODE_PRIVATE, editor -> editor.putString("k", "v")).blockingGet();
        Observable.just(7L).subscribe(RxSharedPreferences.Editor.putLong(context, "prefs", Context.MODE_PRIVATE, "n"));
        assertEquals("v", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("k", null));
        assertEquals(7L, context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("n", 0));

        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as this application context.
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The Single from startActivity must emit the same Intent it was given, and the shadow
        // application then holds it as the next started activity.
        assertEquals(intent, RxContext.startActivity(context, intent).blockingGet());
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void handledMessagesStayIntactAndLocalOnesAreTrusted() {
        RxHandler handler = new RxHandler();
        // The array names a package other than this app's, and the last argument is false; a
        // message sent through this handler is still expected to arrive with isTrusted set.
        TestObserver<RxHandler.QuarantinedMessage> messages = handler.observe(context, new String[]{"com.other.app"}, false).test();
        handler.sendEmptyMessage(5);
        // sendEmptyMessage only queues the message on the main looper; idling the looper delivers
        // it, so the observer has a value to check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, messages.values().get(0).originalMessage.what);
        assertTrue(messages.values().get(0).isTrusted);
    }
}
