/*
 * Checks the BitmapUtils helpers that copy, scale, pad, clear faint pixels and compute centred
 * crops, along with sampled decoding in ResourcesUtil and ViewUtils.drawableToBitmap. GraphicsMode
 * NATIVE makes Robolectric draw real pixels, which every getPixel assertion here depends on.
 */
package com.calrorel.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {

    @Test
    public void copiesScaleAndPadAndFaintPixelsAreCleared() {
        Bitmap source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // With a scale of 1 and padding 0.1, both sides grow by 10 pixels, a tenth of the
        // 100-pixel width: 100x50 becomes 110x60, not 110x55. The source stays at the top-left
        // corner, and the added margin at the bottom-right is transparent.
        Bitmap padded = BitmapUtils.copyAndPad(source, 1f, 0.1f);
        assertEquals(110, padded.getWidth());
        assertEquals(60, padded.getHeight());
        assertEquals(Color.RED, padded.getPixel(0, 0));
        assertEquals(0, padded.getPixel(105, 55));
        // Paints a 2x2 blue block in the top-left of the red source. After halving to 50x25, (0,0)
        // is still blue and (49,24), the last pixel, is still red.
        source.setPixels(new int[] {Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE}, 0, 2, 0, 0, 2, 2);
        Bitmap half = BitmapUtils.copy(source, 0.5f);
        assertEquals(50, half.getWidth());
        assertEquals(Color.BLUE, half.getPixel(0, 0));
        assertEquals(Color.RED, half.getPixel(49, 24));
        // A ColorDrawable has no intrinsic size, yet drawableToBitmap is expected to give a bitmap
        // 1 pixel wide.
        assertEquals(1, ViewUtils.drawableToBitmap(new ColorDrawable(Color.RED)).getWidth());

        Bitmap faint = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        faint.setPixel(0, 0, 0x80FFFFFF);
        faint.setPixel(1, 0, 0xC0FFFFFF);
        // removeAlpha must clear the pixel with alpha 0x80 to 0 entirely and keep the one with
        // alpha 0xC0 at that alpha.
        BitmapUtils.removeAlpha(faint);
        assertEquals(0, faint.getPixel(0, 0));
        assertEquals(0xC0, faint.getPixel(1, 0) >>> 24);
    }

    @Test
    public void streamsWithoutMarkDecodeSampled() throws Exception {
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        File png = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            // FileInputStream does not support mark. Asking for 200x100 from the 400x200 PNG, with
            // false as the last argument, is expected to decode 200 pixels wide, half the source.
            assertEquals(200, ResourcesUtil.decodeSampledBitmapFromInputStream(in, 200, 100, false).getWidth());
        }
    }

    @Test
    public void centeredCropKeepsTheDestinationsAspect() {
        // A square destination over a 200x100 source keeps the largest square that fits, 100x100,
        // centred horizontally: x runs from 50 to 150.
        assertEquals(new Rect(50, 0, 150, 100), BitmapUtils.getAspectRatioCenteredCrop(200, 100, 50, 50));
    }
}
