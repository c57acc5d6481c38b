/*
 * Drives UI gestures from an instrumentation test: a timed pause followed by waiting for the main
 * thread to go idle, a tap on a view, and a horizontal drag across a view's middle. Each gesture
 * takes the running ActivityInstrumentationTestCase2 and passes it to the platform's TouchUtils.
 */
package com.calrorel.testing;

import android.test.ActivityInstrumentationTestCase2;
import android.test.TouchUtils;
import android.view.View;

/**
 * This class encapsulates various actions and gestures typical of users.
 *
 */
@SuppressWarnings( "unchecked, rawtypes" )
public class SimUser
{
    /**
     * Let thread sleep to give time for something like an animation to finish playing.
     *
     * @param testCase Required to get a handle to the UI thread
     * @param milli    The duration in miliseconds that the thread should sleep
     */
    public static void waits(ActivityInstrumentationTestCase2 testCase, long milli) throws Exception
    {
        // The sleep runs on the test thread, so the UI keeps animating meanwhile.
        Thread.sleep(milli);
        // Waiting for idle after the sleep lets main-thread work queued during the pause finish
        // before the test continues.
        testCase.getInstrumentation().waitForIdleSync();
    }

    /**
     * Simulates a user tapping on a UI item
     *
     * @param testCase        Required to get a handle to the UI thread
     * @param tappedView Required to point to the target item on the screen
     */
    public static void tapView(ActivityInstrumentationTestCase2 testCase, View tappedView)
    {
        TouchUtils.tapView(testCase, tappedView);
    }

    /** The direction for the "swipeViewAway" gesture, that can be "to the left" (right to left gesture) */
    public static final int DIRECTION_LEFT = -1;
    /** The direction for the "swipeViewAway" gesture, that can be "to the right" (left to right gesture) */
    public static final int DIRECTION_RIGHT = 1;

    /**
     * Simulates a co-ordinate based gesture (operating on start and end points) horizontally across the center of a UI item.
     * The gesture can start from and end in one of two possible directions: left to right (from left side of the view to the right side of the view) or
     * right to left (from the right side of the view to the left side of the view)
     *
     * @param testCase Required to get a handle to the UI thread
     * @param swipedView The target item on the screen
     * @param direction The direction this gesture should start from, that can be either "left to right" or "right to left"
     */
    public static void swipeViewAway(ActivityInstrumentationTestCase2 testCase, View swipedView, int direction)
    {
        int[] locationOnscreen = new int[2];
        swipedView.getLocationOnScreen(locationOnscreen);

        // Integer division truncates the half height before it is added; for example, a top of 100
        // and a height of 51 give y = 125.
        float yOnscreen = locationOnscreen[1] + (swipedView.getHeight() / 2);
        float xOnscreen = locationOnscreen[0] + (swipedView.getWidth() / 2);
        // The end point lies one full view width from the centre. For a view at x 0 with width 200
        // and DIRECTION_LEFT, the drag goes from 100 to -100, past the left edge.
        float lastXOnscreen = xOnscreen + (swipedView.getWidth() * direction);

        // Start and end y are equal, so the drag is purely horizontal; 20 is the step count
        // TouchUtils.drag splits the motion into.
        TouchUtils.drag(testCase, xOnscreen, lastXOnscreen, yOnscreen, yOnscreen, 20);
    }

}
