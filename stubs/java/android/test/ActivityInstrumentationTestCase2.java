/*
 * Stand-in for the platform's android.test.ActivityInstrumentationTestCase2, which left the
 * Android SDK jars and no package registry serves. It launches the activity under test through
 * the Instrumentation a test injects (under Robolectric, the one InstrumentationRegistry gives),
 * once, the first time getActivity is called.
 */
package android.test;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

public abstract class ActivityInstrumentationTestCase2<T extends Activity> {

    private final Class<T> mActivityClass;
    private Instrumentation mInstrumentation;
    private T mActivity;

    public ActivityInstrumentationTestCase2(Class<T> activityClass) {
        mActivityClass = activityClass;
    }

    public void injectInstrumentation(Instrumentation instrumentation) {
        mInstrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return mInstrumentation;
    }

    @SuppressWarnings("unchecked")
    public T getActivity() {
        if (mActivity == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN)
                    .setClassName(mInstrumentation.getTargetContext(), mActivityClass.getName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity = (T) mInstrumentation.startActivitySync(intent);
            mInstrumentation.waitForIdleSync();
        }
        return mActivity;
    }
}
