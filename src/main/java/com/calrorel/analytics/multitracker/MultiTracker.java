/*
 * Passes analytics calls on to a list of BaseTracker instances and keeps per-name lifetime
 * counters in the app's SharedPreferences. Call setTrackers first: every forwarding method loops
 * over the list at call time, and an empty list drops calls without notice. Event, activity and
 * location calls skip disabled trackers, while path and timed-event calls reach all of them.
 * ActionBuilder and TimedBuilder collect a params map through chained calls and end in trackEvent
 * or startTimedEvent; ActionBuilder can also merge in the map from the public baseParamsGenerator
 * and the device time. The public tracking methods synchronize on the MultiTracker instance, so
 * one dispatch finishes before the next starts.
 */
package com.calrorel.analytics.multitracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.calrorel.analytics.multitracker.events.P;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Wrapper tracker class.  If you want to be tracked, you should create a tracker
 * that extends BaseTracker, and add it to the list of trackers.
 */
public class MultiTracker {

    /**
     * Constant representing the log tag
     */
    static final String LOG_TAG = "MultiTracker";

    /**
     * Key for the shared preferences, needed to store lifetime values.
     */
    private final static String SHARED_PREFS_KEY = "SharedPrefsKey";

    /**
     * Application context.  Must be valid, or you can't store values
     */
    private Context mContext = null;

    /**
     * Current path being tracked
     */
    private String mPath = null;

    /**
     * BaseTracker list containing all trackers
     */
    private List<BaseTracker> mTrackers = new ArrayList<>();

    /**
     * Parameters generator, use it to set the base parameters !!!
     */
    public ParamsGenerator baseParamsGenerator;

    /**
     * MultiTracker constructor.  Needs application context to create
     * the shared preferences
     *
     * @param context Application context
     */
    public MultiTracker(Context context) {
        // The null check runs before anything is stored, so getPrefs() can later use mContext
        // without its own check.
        if (context == null) {
            throw new NullPointerException("MultiTracker requires an application context!");
        }
        mContext = context;
    }

    /**
     * Pass through method to set the initial trackers.  You should
     * probably do this first because all the trackers are cycled through.
     *
     * @param trackers List<BaseTracker> trackers
     */
    public synchronized void setTrackers(List<BaseTracker> trackers) {
        // A null list is rejected before clear(), so the previous trackers stay in place. The
        // elements are added to this object's own list, so later edits to the caller's list do not
        // change dispatch; list order becomes the call order in every loop below.
        if (trackers == null) {
            throw new NullPointerException("MultiTracker.setTrackers requires base trackers");
        }
        mTrackers.clear();
        mTrackers.addAll(trackers);
    }

    /**
     * Gets shared preferences.  MultiTracker uses this for keeping track of
     * lifetime values
     *
     * @return Shared preferences object
     */
    public SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE. Every call opens the same file name, so all lifetime
        // values share one preference file.
        return mContext.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Run an event through the tracker, which iterates all the trackers.
     *
     * @param title action String
     * @param params Params to pass along with this event
     */
    public synchronized void trackEvent(String title, Map<String, Object> params) {
        // Tell all the trackers to run the event
        for (BaseTracker target : mTrackers) {
            // Each enabled tracker gets the same params map object, in list order, so a tracker
            // that changes the map changes what later trackers see.
            if (target.isEnabled()) {
                target.trackEvent(title, params);
            }
        }
    }

    /**
     * Called whenever an activity resumes
     *
     * @param activity Activity
     */
    public synchronized void trackResumeActivity(Activity activity) {
        for (BaseTracker target : mTrackers) {
            if (target.isEnabled()) {
                target.onResumeActivity(activity);
            }
        }
    }

    /**
     * Called whenever an activity pauses
     *
     * @param activity Paused activity
     */
    public synchronized void trackPauseActivity(Activity activity) {
        for (BaseTracker target : mTrackers) {
            if (target.isEnabled()) {
                target.onPauseActivity(activity);
            }
        }
    }

    /**
     * Pass location through to all the trackers
     *
     * @param location New location
     * @param params Params to add to the location
     */
    public synchronized void trackLocation(Location location, Map<String, Object> params) {
        for (BaseTracker target : mTrackers) {
            if (target.isEnabled()) {
                target.trackLocation(location, params);
            }
        }
    }

    /**
     * Increment a lifetime event by name and count
     *
     * @param name Event name
     * @param count Quantity of events to increase the lifetime value by
     */
    public synchronized void incrementLifetimeValue(String name, long count) {
        // Get current value
        long currentCount = getPrefs().getLong(name, 0);

        // Increment value and save
        SharedPreferences.Editor editor = getPrefs().edit();
        // The read, add and write all run under this instance's lock, so two calls on the same
        // MultiTracker cannot lose an increment, and a missing name reads as 0. Example: a stored
        // 5 plus a count of 3 writes 8. A negative count lowers the value, and a sum past
        // Long.MAX_VALUE wraps to a negative number.
        editor.putLong(name, count + currentCount);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getLifetimeEvent already sees the new value.
        editor.apply();
    }

    /**
     * Set the lifetime value to the value provided
     *
     * @param name Event name
     * @param count Quantity to use
     */
    public synchronized void setLifetimeValue(String name, long count) {
        // Set the value and save
        SharedPreferences.Editor editor = getPrefs().edit();
        // Overwrites any earlier value for the name without reading it first, so it also resets a
        // counter built up by incrementLifetimeValue.
        editor.putLong(name, count);
        editor.apply();
    }

    /**
     * Get the lifetime value by name
     *
     * @param name Event name
     * @return Lifetime Event value
     */
    public synchronized long getLifetimeEvent(String name) {
        // Get the value
        return getPrefs().getLong(name, 0);
    }

    /**
     * Start a timer on this event.  The timer will continue to run until it's
     * stopped by a call to stopTimedEvent.
     *
     * @param title Event title
     * @param params Parameters for the event
     */
    public synchronized void startTimedEvent(String title, Map<String, Object> params) {
        // Time this event
        for (BaseTracker target : mTrackers) {
            // Unlike trackEvent, this loop does not check isEnabled(), so disabled trackers also
            // start timers; the cancel and stop loops behave the same way, matching timers by
            // title alone.
            target.trackTimedEventStart(title, params);
        }
    }

    /**
     * Cancels a timer on this event in all the trackers
     *
     * @param title Event title
     */
    public synchronized void cancelTimedEvent(String title) {
        // Stop timing this event
        for (BaseTracker target : mTrackers) {
            target.trackTimedEventCancel(title);
        }
    }

    /**
     * Stops a timer on this event in all the trackers
     *
     * @param title Event title
     */
    public synchronized void stopTimedEvent(String title) {
        // Stop timing this event
        for (BaseTracker target : mTrackers) {
            target.trackTimedEventStop(title);
        }
    }

    /**
     * Set the path of all the trackers
     *
     * @param path path to use
     */
    public synchronized void setPath(String path) {
        // The path is stored before the trackers are told, and every tracker receives it, enabled
        // or not. A null path is accepted here but makes a later getPath() throw.
        mPath = path;
        // Tell all the trackers the path
        for (BaseTracker target : mTrackers) {
            target.trackPath(path);
        }
    }


    /**
     * Get the path currently being tracked
     *
     * @return Current path
     */
    public synchronized String getPath() {
        // Make sure the path is set, or this crashes
        if (mPath == null) {
            // Throws until setPath has been called with a non-null value; there is no default
            // path.
            throw new NullPointerException("getPath(): Path not set!");
        }
        return mPath;
    }

    /**
     * Get builder to assist creating tracked actions
     *
     * @param action Action name
     * @return Action builder object
     */
    public ActionBuilder getActionBuilder(String action) {
        // Each call returns a new builder with an empty params map, so separate actions never
        // share params.
        return new ActionBuilder(this, action);
    }

    /**
     * Create a simple builder class to fluently create parameters
     * to attach to an action.  Eg:
     *
     *  multiTracker
     *      .getActionBuilder("action")
     *      .setParam("foo", "bar")
     *      .setParam("ping", "pong")
     *      .build();
     *
     *  By default, you can set raw strings and P.* keys
     *
     **/
    public static class ActionBuilder {
        private MultiTracker mMultiTracker;
        private String mAction;
        private Map<String, Object> mParams;

        /**
         * Both flags start true, so build() adds base and time params unless the caller turns them
         * off.
         */
        private boolean mUseBaseParams = true;
        private boolean mUseTimeParams = true;

        public ActionBuilder(MultiTracker multiTracker, String action) {
            mMultiTracker = multiTracker;
            mAction = action;
            mParams = new HashMap<>();
        }

        /**
         * Set the value for a parameter.  It's not stored if the
         * key or the value is null.
         *
         * @param key Parameter key
         * @param value Parameter value
         */
        public ActionBuilder setParam(String key, Object value) {
            // A null key or value is dropped without notice. A repeated key overwrites the earlier
            // value, so the last setParam for a key wins.
            if (key != null && value != null) {
                mParams.put(key, value);
            }
            return this;
        }

        /**
         * Set a map of String, Object containing params
         *
         * @param params Params to set
         */
        public ActionBuilder setParams(Map<String, Object> params) {
            // Each entry goes through setParam, so null entries are dropped here too; a null map
            // makes the loop throw NullPointerException.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                setParam(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * Skip both the base parameters and the time parameters.
         */
        public ActionBuilder useNoAdditionalParams() {
            mUseBaseParams = false;
            mUseTimeParams = false;
            return this;
        }

        public ActionBuilder setUseBaseParams(boolean value) {
            mUseBaseParams = value;
            return this;
        }

        public ActionBuilder setUseAddTimeParams(boolean value) {
            mUseTimeParams = value;
            return this;
        }

        /**
         * Add time-specific parameters to the builder
         */
        private void addTimeParams() {
            // Device time
            DateTime dateTime = new DateTime();
            // The millis value is stored as a decimal String, not a number, under DEVICE_TIME.
            String timeMS = String.valueOf(dateTime.getMillis());
            // The Joda pattern "ZZ" prints the zone offset with a colon, such as +05:30. It is
            // taken from a second DateTime.now() in the device's default zone.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("ZZ");
            String offsetString = dtf.print(DateTime.now());

            // These keys are set with plain put() after addBaseParams has run, so they replace any
            // value set by the caller or the base generator. Example: setParam(P.DEVICE_TIME, "1")
            // is replaced by the current millis at build time.
            mParams.put(P.DEVICE_TIME, timeMS);
            mParams.put(P.DEVICE_TIMEZONE, offsetString);
        }

        /**
         * Checks to see if a params generator exists.  If so, it
         * adds to the params with the generated bundle.
         */
        @SuppressLint("LongLogTag")
        private void addBaseParams() {
            // With no generator set, the builder only logs a warning and carries on, so build()
            // still sends the event without base params.
            if (mMultiTracker.baseParamsGenerator == null) {
                Log.w(LOG_TAG + ".ActionBuilder", "Tried to addBaseParams() when no generator was set. Ignoring");
            }
            else {
                // Generate the params bundle
                Map<String, Object> baseParams = mMultiTracker.baseParamsGenerator.generateParams();
                // Send each parameter in
                for (Map.Entry<String, Object> entry : baseParams.entrySet()) {
                    // Generator entries go through setParam, so null values are dropped and caller
                    // params with the same key are overwritten. A null map from generateParams()
                    // throws while iterating.
                    setParam(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Finish building the params and send the event to the tracker
         */
        @SuppressLint("LongLogTag")
        public void build() {
            // Base params go in first and time params second, so the time keys win over generated
            // ones. Calling build() again sends the same map object again, with fresh time values
            // and regenerated base params merged in.
            if (mUseBaseParams) {
                addBaseParams();
            }
            if (mUseTimeParams) {
                addTimeParams();
            }
            // This goes through the synchronized trackEvent, so disabled trackers are skipped; the
            // log line is written only after dispatch returns.
            mMultiTracker.trackEvent(mAction, mParams);
            // Log the tracking
            Log.v(LOG_TAG + ".ActionBuilder", "Tracking: " + mAction);
        }
    }

    /**
     * Create a simple builder class to fluently create timed event parameters.
     *
     *  multiTracker
     *      .getTimedBuilder("action")
     *      .setParam("foo", "bar")
     *      .setParam("ping", "pong")
     *      .build();
     *
     **/
    public static class TimedBuilder {
        private MultiTracker mMultiTracker;
        private String mAction;
        private Map<String, Object> mParams;

        public TimedBuilder(MultiTracker multiTracker, String action) {
            mMultiTracker = multiTracker;
            mAction = action;
            mParams = new HashMap<>();
        }

        /**
         * Unlike ActionBuilder.setParam, this stores nulls as given and accepts only String
         * values.
         */
        public TimedBuilder setParam(String key, String value) {
            mParams.put(key, value);
            return this;
        }

        /**
         * Finish building the params and start the timed event
         */
        @SuppressLint("LongLogTag")
        public void build() {
            // No base or time params are added. The map goes to startTimedEvent, which reaches
            // every tracker, enabled or not.
            mMultiTracker.startTimedEvent(mAction, mParams);
            // Log the tracking
            Log.v(LOG_TAG + ".TimedBuilder", "Started: " + mAction);
        }
    }

    /**
     * Get builder to assist creating tracked timed events
     *
     * @param action Action name
     * @return Timed Event builder object
     */
    public TimedBuilder getTimedBuilder(String action) {
        return new TimedBuilder(this, action);
    }

    /**
     * ParamsGenerator interface.  Assign it to baseParamsGenerator to
     * tell the MultiTracker to use your params generator.
     */
    public interface ParamsGenerator {
        /**
         * Called on every ActionBuilder.build() that has base params enabled, and the result is
         * not cached, so each event gets values computed at that moment.
         */
        public Map<String, Object> generateParams();
    }
}
