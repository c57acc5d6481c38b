/*
 * Stand-in for the platform's android.test.TouchUtils, which left the Android SDK jars and no
 * package registry serves. It plays a tap or a drag as MotionEvents sent on the main thread to the
 * window of the activity under test, at window coordinates, then waits for the main thread to go
 * idle.
 */
package android.test;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public class TouchUtils {

    public static void tapView(ActivityInstrumentationTestCase2<?> test, View v) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        float x = location[0] + v.getWidth() / 2f;
        float y = location[1] + v.getHeight() / 2f;
        View window = v.getRootView();
        long downTime = SystemClock.uptimeMillis();
        send(test, window, downTime, MotionEvent.ACTION_DOWN, x, y);
        send(test, window, downTime, MotionEvent.ACTION_UP, x, y);
    }

    public static void drag(ActivityInstrumentationTestCase2<?> test, float fromX, float toX, float fromY,
            float toY, int stepCount) {
        View window = test.getActivity().getWindow().getDecorView();
        long downTime = SystemClock.uptimeMillis();
        send(test, window, downTime, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= stepCount; i++) {
            float x = fromX + (toX - fromX) * i / stepCount;
            float y = fromY + (toY - fromY) * i / stepCount;
            send(test, window, downTime, MotionEvent.ACTION_MOVE, x, y);
        }
        send(test, window, downTime, MotionEvent.ACTION_UP, toX, toY);
    }

    private static void send(ActivityInstrumentationTestCase2<?> test, View window, long downTime, int action,
            float x, float y) {
        Instrumentation instrumentation = test.getInstrumentation();
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        instrumentation.runOnMainSync(() -> window.dispatchTouchEvent(event));
        event.recycle();
        instrumentation.waitForIdleSync();
    }
}
