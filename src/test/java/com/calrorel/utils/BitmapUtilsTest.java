package com.calrorel.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void copiesScaleAndPadAndFaintPixelsAreCleared() {
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Bitmap padded = BitmapUtils.copyAndPad(source, 1f, 0.1f);
        assertEquals(110, padded.getWidth());
        assertEquals(60, padded.getHeight());
        assertEquals(Color.RED, padded.getPixel(0, 0));
        assertEquals(0, padded.getPixel(105, 55));
        assertEquals(50, BitmapUtils.copy(source, 0.5f).getWidth());

        Bitmap faint = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        faint.setPixel(0, 0, 0x80FFFFFF);
        faint.setPixel(1, 0, 0xC0FFFFFF);
        BitmapUtils.removeAlpha(faint);
        assertEquals(0, faint.getPixel(0, 0));
        assertEquals(0xC0, faint.getPixel(1, 0) >>> 24);
    }

    @Test
    public void centeredCropKeepsTheDestinationsAspect() {
        assertEquals(new Rect(50, 0, 150, 100), BitmapUtils.getAspectRatioCenteredCrop(200, 100, 50, 50));
    }
}
