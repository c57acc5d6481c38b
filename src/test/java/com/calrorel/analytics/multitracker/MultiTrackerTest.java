/*
 * Checks under Robolectric how MultiTracker hands calls to its trackers and how it keeps lifetime
 * counters. Each Recorder logs every call as a string, so one assertEquals on a tracker's list
 * checks both which calls arrived and their order. The first test also checks that an action's
 * params carry the param set on the builder, the map from baseParamsGenerator and a device time
 * key, and that the path is kept. The second checks that counters kept by name add up and can be
 * overwritten.
 */
package com.calrorel.analytics.multitracker;

import android.app.Activity;
import android.location.Location;

import com.calrorel.analytics.multitracker.events.P;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MultiTrackerTest {

    /** Records what it is told. */
    static final class Recorder extends BaseTracker {
        /**
         * Each entry is the call's name plus its argument, in the order the calls arrive.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Only trackEvent sets this, so it holds the params of the latest action event and stays
         * null for the other calls.
         */
        Map<String, Object> lastParams;

        public void onResumeActivity(Activity activity) { calls.add("resume"); }
        public void onPauseActivity(Activity activity) { calls.add("pause"); }
        public void trackEvent(String action, Map<String, Object> params) { calls.add("event " + action); lastParams = params; }
        public void trackLocation(Location location, Map<String, Object> params) { calls.add("location"); }
        public void trackPath(String path) { calls.add("path " + path); }
        public void trackTimedEventStart(String title, Map<String, Object> params) { calls.add("start " + title); }
        public void trackTimedEventCancel(String title) { calls.add("cancel " + title); }
        public void trackTimedEventStop(String title) { calls.add("stop " + title); }
        public void stop() { }
    }

    @Test
    public void eventsReachEnabledTrackersWithBaseAndTimeParams() {
        MultiTracker tracker = new MultiTracker(RuntimeEnvironment.getApplication());
        Recorder on = new Recorder();
        Recorder off = new Recorder();
        // The expected lists show that a disabled tracker misses only the action event, while the
        // path and the timed start still reach it.
        off.setEnabled(false);
        tracker.setTrackers(Arrays.asList(on, off));
        // It is set before anything is built, so the params of every later event are expected to
        // include this entry.
        tracker.baseParamsGenerator = () -> Collections.singletonMap("app", "accountservice");

        tracker.getActionBuilder("login").setParam("user", "100234").build();
        tracker.setPath("/home");
        tracker.getTimedBuilder("watch").build();

        assertEquals(Arrays.asList("event login", "path /home", "start watch"), on.calls);
        assertEquals(Arrays.asList("path /home", "start watch"), off.calls);
        assertEquals("100234", on.lastParams.get("user"));
        assertEquals("accountservice", on.lastParams.get("app"));
        // Only the key's presence is checked, because the device time differs from run to run.
        assertTrue(on.lastParams.containsKey(P.DEVICE_TIME));
        assertEquals("/home", tracker.getPath());
    }

    @Test
    public void lifetimeValuesAddUpAndReset() {
        MultiTracker tracker = new MultiTracker(RuntimeEnvironment.getApplication());
        tracker.incrementLifetimeValue("logins", 5);
        // Increments add to the stored total, so 5 and then 3 give 8.
        tracker.incrementLifetimeValue("logins", 3);
        assertEquals(8, tracker.getLifetimeEvent("logins"));
        // setLifetimeValue replaces the total instead of adding to it, so 8 becomes 1.
        tracker.setLifetimeValue("logins", 1);
        assertEquals(1, tracker.getLifetimeEvent("logins"));
    }
}
