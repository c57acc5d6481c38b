/*
 * Under the xhdpi qualifier, init with a built activity sets the density to 2.0, so 15 dip becomes
 * 30 pixels, while 31 pixels, which is 15.5 dip, is expected back as 15.
 */
package com.calrorel.device;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ScreenTest {

    @Test
    public void convertsWithTheDisplaysDensity() {
        Screen.init(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(2.0f, Screen.SCREEN_DENSITY, 0f);
        assertEquals(30, Screen.convertFromDipToPixels(15));
        assertEquals(15, Screen.convertFromPixelsToDip(31));
    }
}
