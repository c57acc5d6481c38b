/*
 * Caches density values from an activity's default display in static fields and converts between
 * dip and pixels with them. Until init runs, density and font density are 1.0, so dip and pixel
 * values come out equal.
 */
package com.calrorel.device;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

public class Screen {
    private static DisplayMetrics displayMetrics;
    public static float SCREEN_DENSITY = 1.0f;
    public static int SCREEN_DENSITY_DPI = DisplayMetrics.DENSITY_DEFAULT;
    public static float FONT_SCALED_DENSITY = 1.0f;

    public static void init(final Activity activity) {
        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Screen.SCREEN_DENSITY = displayMetrics.density;
        Screen.SCREEN_DENSITY_DPI = displayMetrics.densityDpi;
        Screen.FONT_SCALED_DENSITY = displayMetrics.scaledDensity;

        Log.d("Screen", "Screen.init:" + SCREEN_DENSITY);
    }

    public static int convertFromDipToPixels(final int dip) {
        // Rounds, then narrows to int: density 1.5 and 3 dip give round(4.5) = 5 px.
        return (int) convertFromDipToPixels((float) dip);
    }

    public static float convertFromDipToPixels(final float dip) {
        return (float) Math.round(SCREEN_DENSITY * dip);
    }

    public static int convertFromPixelsToDip(final int px) {
        // Narrowing truncates: 5 px at density 1.5 is 3.33, giving 3 dip.
        return (int) convertFromPixelsToDip((float) px);
    }

    public static float convertFromPixelsToDip(final float px) {
        return px / SCREEN_DENSITY;
    }

    public static int convertFromDipToPixelsFont(final int dip) {
        // Uses scaledDensity, which also reflects the user's font size setting, and rounds to the
        // nearest pixel.
        return Math.round(dip * FONT_SCALED_DENSITY);
    }

    public static float convertFromDipToPixelsFont(final float dip) {
        return dip * FONT_SCALED_DENSITY;
    }
}
