/*
 * Defines the callbacks that MultiTracker passes on to each tracker in its list: activity resume
 * and pause, plain events, locations, path changes, and the start, cancel and stop of titled timed
 * events, plus a final stop. Subclasses implement every callback. The base class only holds an
 * enabled flag and two protected references, mContext and mMultiTracker, which start as null.
 * MultiTracker reads the flag before forwarding events, lifecycle calls and locations, but it
 * calls the timed-event and path callbacks whether or not the tracker is enabled.
 */
package com.calrorel.analytics.multitracker;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import java.util.Map;

/**
 * Any class that wishes to receive analytics calls from MultiTracker needs
 * to extend BaseTracker and be added to the tracker list in MultiTracker
 */
public abstract class BaseTracker {

     /**
     * Constant representing the log tag
     */
    static final String LOG_TAG = "BaseTracker";

    /**
     * Flag containing the enabled state. This allows you to turn off a tracker if you want
     */
    private boolean mEnabled = true;

    /**
     * Application context.  May not be valid, make sure to check before using
     */
    protected Context mContext = null;

    /**
     * Multi-tracker instance.  May not be valid, make sure to check before using
     */
    protected MultiTracker mMultiTracker = null;

    /**
     * Sets the enabled state of the tracker. Setting to false will not track the event.
     *
     * @param enabled Enabled state
     */
    public void setEnabled(boolean enabled) {
        // The flag can change at any time and takes effect at the next MultiTracker call, because
        // each forwarding loop reads isEnabled() for each tracker on every call.
        mEnabled = enabled;
    }

    /**
     * Checks to see if this BaseTracker is enabled
     *
     * @return Enabled state
     */
    public boolean isEnabled() {
        // MultiTracker checks this only in trackEvent, trackResumeActivity, trackPauseActivity and
        // trackLocation, so a disabled tracker still receives setPath and timed-event calls.
        return mEnabled;
    }

    /**
     * Called when the activity comes into the foreground.
     *
     * @param activity Resumed activity
     */
    public abstract void onResumeActivity(Activity activity);

    /**
     * Called when the activity leaves foreground.

     * @param activity Paused activity
     */
    public abstract void onPauseActivity(Activity activity);

    /**
     * Run an event through the tracker.
     *
     * @param action action String
     * @param params Extra data
     */
    public abstract void trackEvent(String action, Map<String, Object> params);

    /**
     * Update location in analytics.
     *
     * @param location new location
     * @param params Params to add to the location
     */
    public abstract void trackLocation(Location location, Map<String, Object> params);

    /**
     * Sets the tracker's path to this string
     *
     * @param path New path to use
     */
    public abstract void trackPath(String path);

    /**
     * Begins a timed event with the title.  To close it, call trackTimedEventStop
     *
     * @param title Event title
     * @param params Parameters for the events
     */
    public abstract void trackTimedEventStart(String title, Map<String, Object> params);

    /**
     * Ends a timed event, cancelling it.
     *
     * @param title Event title
     */
    public abstract void trackTimedEventCancel(String title);

    /**
     * Finishes a timed event, adding the time in milliseconds
     *
     * @param title Event title
     */
    public abstract void trackTimedEventStop(String title);

    /**
     * Tell the BaseTracker that you are done with it
     */
    public abstract void stop();

}
