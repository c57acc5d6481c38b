/*
 * Speaks a text announcement by wrapping it in a TYPE_ANNOUNCEMENT AccessibilityEvent and sending
 * it through the system AccessibilityManager, but only while accessibility is enabled.
 */
package com.calrorel.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 *  Allows quick interaction with the phone's Accessibility Service
 *
 *  Sends audio cues through the accessibility framework to announce the state of the app to the user.
 *
 */
public class AccessibilityUtils {

	/**
	 * Sends an announcement event through the Accessibility Framework so that it can be read out.
	 *
	 * @param context The context sending the announcement
	 * @param announcementToBeRead The speech that should be put into the stream
	 */
	public static void makeAudioAnnouncement(Context context, String announcementToBeRead) {
        // The manager is fetched from the given context each time; its isEnabled answer decides
        // whether anything is sent at all.
        final AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!accessibilityManager.isEnabled()) {
        		// nothing is announced while accessibility is off
        		return;
        }

        // now we need to wrap the announcementToBeRead (which is text) in an AccessibilityEvent
        final AccessibilityEvent event = AccessibilityEvent.obtain();
        // set event type to the type that delivers a text announcement.
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // The event's source class is the concrete Context class, for example the calling
        // Activity's subclass, and the package is the app's.
        event.setClassName(context.getClass().getName());
        event.setPackageName(context.getPackageName());
        // The announcement is carried as the single entry in the event's text list.
        event.getText().add(announcementToBeRead);

        accessibilityManager.sendAccessibilityEvent(event);
	}

	
}
