/*
 * Creates, copies, scales, crops, decodes and writes Android bitmaps, and renders drawables into
 * bitmaps. Every method is static and shares no mutable state; the only fields are constants.
 * Resource loading uses BitmapFactory, either decoding in full or reading bounds first and then
 * subsampling. Drawable rendering points the drawable at new bounds, draws it into a fresh
 * ARGB_8888 bitmap and then puts the old bounds back. Several methods draw into the bitmap they
 * are given and return that same object, so they only work on mutable bitmaps.
 */
package com.calrorel.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * All members are static and the only fields are constants, so callers use the class without
 * creating an instance.
 */
public class BitmapUtils
{
    /**
     * Negative sentinel for a size.
     */
    public static final int INVALID_SIZE = -1;

    /**
     * Sentinel for the maxWidth and maxHeight arguments of constructBitmapFromDrawable: zero on
     * both axes means render at the drawable's own intrinsic size instead of fitting a maximum
     * box.
     */
    public static final int INTRINSIC_SIZE = 0;
    
    
    private static final String TAG = "BitmapUtils";



    /**
     * Builds a rect at the origin with the bitmap's pixel size, for example 0,0,320,240 for a 320
     * by 240 bitmap. A null bitmap is logged and gives null, so callers must check the result.
     */
    public static Rect getSizeRectFor(final Bitmap bitmap)
    {
        Rect r = null;
        
        if (bitmap != null)
        {
            r = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        else
        {
            Log.e(TAG, "bitmap == null");
        }
        return r;
    } // getSizeRectFor()



    /**
     * Uses the drawable's intrinsic size, which can be -1 for drawables with no natural size and
     * then gives a rect with negative right and bottom. A null drawable throws
     * NullPointerException because there is no null check.
     */
    public static Rect getSizeRectFor(final Drawable drawable)
    {
        final Rect r = new Rect(
                0, 0,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());

        return r;
    } // getSizeRectFor()
    
    
    
    /**
     * The target must be mutable because a Canvas is built on it. It is cleared to transparent
     * first, so pixels from earlier content do not show around the copied image.
     */
    public static void copyInto(
            final Bitmap from,
            final Bitmap to)
    {
        final Canvas c = new Canvas(to);
        
        to.eraseColor(Color.TRANSPARENT);

        // The source rect covers the whole source bitmap. The destination rect starts as a copy of
        // that same size and is handed to RectUtils.centerRectOver along with the target's bounds
        // to place it.
        final Rect source_rect = RectUtils.populateRectForBitmap(from, new Rect());
        final Rect to_rect = RectUtils.populateRectForBitmap(to, new Rect());
        final Rect dest_rect = RectUtils.centerRectOver(to_rect, new Rect(source_rect));
        
        c.drawBitmap(
                from,
                source_rect,
                dest_rect,
                null);
    } // copyInto()
    
    
    /**
     * The copy is always ARGB_8888 at the source's size, whatever the source's own config. A null
     * source throws here, unlike the scaled overload.
     */
    public static Bitmap copy(final Bitmap from)
    {
        final Bitmap r = Bitmap.createBitmap(
                from.getWidth(),
                from.getHeight(),
                Bitmap.Config.ARGB_8888);

        copyInto(from, r);

        return r;
    } // copy()


    
    /**
     * The new bitmap's size is the source size times scale, rounded, so a 101 by 50 source at 0.5
     * gives 51 by 25, and the whole source is drawn scaled into it. A null source returns null
     * without any drawing.
     */
    public static Bitmap copy(final Bitmap from, final float scale)
    {
        Bitmap r = null;
        
        if (from != null)
        {
            r = Bitmap.createBitmap(
                    Math.round(from.getWidth() * scale),
                    Math.round(from.getHeight() * scale),
                    Bitmap.Config.ARGB_8888);
            
            new Canvas(r).drawBitmap(from, null, new Rect(0, 0, r.getWidth(), r.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        return r;
    } // copy()
    
    
    
    /**
     * Padding is a fraction of the larger scaled side and is added to both axes. For a 100 by 50
     * source at scale 1 with padPercent 0.1, pad is 10 and the result is 110 by 60. The matrix
     * only scales and does not translate, so the image sits at the top-left and all the padding
     * lands on the right and bottom.
     */
    public static Bitmap copyAndPad(
            final Bitmap from,
            final float scale,
            final float padPercent)
    {
        Bitmap r = null;
        
        if (from != null)
        {
            final int width = Math.round(from.getWidth() * scale);
            final int height = Math.round(from.getHeight() * scale);
            
            final int pad = (int) (Math.max(width, height) * padPercent);
            
            r = Bitmap.createBitmap(
                    width + pad,
                    height + pad,
                    Bitmap.Config.ARGB_8888);
            
            final Canvas c = new Canvas(r);

            final Matrix m = new Matrix();
            m.setScale(scale, scale);
            
            final Paint p = new Paint();
            // Anti-aliasing and bitmap filtering smooth the edges and the resampled pixels when
            // scale is not 1.
            p.setAntiAlias(true);
            p.setFilterBitmap(true);

            c.drawBitmap(from, m, p);
        }

        return r;
    } // copyAndPad()




    /**
     * Returns null when the id is not positive or the context is null. It also returns whatever
     * BitmapFactory gives back, which may be null if the resource cannot be decoded.
     */
    public static Bitmap loadBitmapFromResource(
            final Context context,
            final int resourceId)
    {
        Bitmap bitmapToReturn = null;

        if ((resourceId > 0) &&
                (context != null))
        {
            bitmapToReturn =
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            resourceId);
        }

        return bitmapToReturn;
    } // loadBitmapFromResource()



    /**
     * sizeReduceFactor is passed to the decoder as inSampleSize, so a factor of 2 decodes at about
     * half the width and half the height and uses about a quarter of the memory. It takes the same
     * guard as the plain overload.
     */
    public static Bitmap loadBitmapFromResource(
            final Context context,
            final int resourceId,
            final int sizeReduceFactor)
    {
        Bitmap bitmapToReturn = null;

        if ((resourceId > 0) &&
                (context != null))
        {
            final BitmapFactory.Options bitmapOptions =
                    new BitmapFactory.Options();

            bitmapOptions.inSampleSize = sizeReduceFactor;

            bitmapToReturn =
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            resourceId,
                            bitmapOptions);
        }

        return bitmapToReturn;
    } // loadBitmapFromResource()



    /**
     * Note the argument order: width and height come before resourceId, unlike the other
     * overloads. The resource is decoded at full size first and then scaled with filtering to
     * exactly width by height, so the aspect ratio is not kept.
     */
    public static Bitmap loadBitmapFromResource(
            final Context context,
            final int width,
            final int height,
            final int resourceId)
    {
        Bitmap bitmapToReturn = null;

        if ((resourceId > 0) &&
                (context != null))
        {
            final Bitmap loaded = loadBitmapFromResource(context, resourceId);
            if (loaded != null)
            {
                bitmapToReturn = Bitmap.createScaledBitmap(loaded, width, height, true);
            }
        }

        return bitmapToReturn;
    } // loadBitmapFromResource()



    /**
     * Passing the context's Resources lets the BitmapDrawable take its density from the display.
     * The context must be non-null, since getResources is called before the guard in the loader
     * runs.
     */
    public static Drawable loadDrawableFromResource(
            final Context context,
            final int resourceId)
    {
        return new BitmapDrawable(
                context.getResources(),
                loadBitmapFromResource(
                        context,
                        resourceId));
    } // loadDrawableFromResource()



    /**
     * Wraps the exactly sized bitmap from the width and height loader in a BitmapDrawable. The
     * bitmap's aspect ratio follows the width and height given, not the resource.
     */
    public static Drawable loadDrawableFromResource(
            final Context context,
            final int width,
            final int height,
            final int resourceId)
    {
        return new BitmapDrawable(
                context.getResources(),
                loadBitmapFromResource(
                        context,
                        width,
                        height,
                        resourceId));
    } // loadDrawableFromResource()



    /**
     * Binds the bitmap to the context's Resources so that the drawable's density matches the
     * display.
     */
    public static BitmapDrawable convertBitmapToBitmapDrawable(
            final Context context,
            final Bitmap bitmap)
    {
        return
                new BitmapDrawable(
                        context.getResources(),
                        bitmap);
    } // convertBitmapToBitmapDrawable()



    /**
     * Finds the largest region of the source that has the destination's aspect ratio and centers
     * it. The smaller of the two source-to-destination ratios sets the crop size. For a 400 by 300
     * source and a 200 by 200 destination, the ratios are 2 and 1.5, so 1.5 wins. That gives a 300
     * by 300 crop with an x offset of 50, so the rect is 50,0,350,300. The destination sizes must
     * be non-zero.
     */
    public static Rect getAspectRatioCenteredCrop(
            final int sourceWidth,
            final int sourceHeight,
            final int destinationWidth,
            final int destinationHeight)
    {
        final float widthScaleFactor = (float) sourceWidth / destinationWidth;
        final float heightScaleFactor = (float) sourceHeight / destinationHeight;
        final float finalScaleFactor = Math.min(widthScaleFactor, heightScaleFactor);

        final int sourceRectWidth = Math.round(destinationWidth * finalScaleFactor);
        final int sourceRectHeight = Math.round(destinationHeight * finalScaleFactor);

        final int xOffset = (sourceWidth - sourceRectWidth) / 2;
        final int yOffset = (sourceHeight - sourceRectHeight) / 2;

        final Rect sourceRect = new Rect();
        sourceRect.left = xOffset;
        sourceRect.top = yOffset;
        sourceRect.right = xOffset + sourceRectWidth;
        sourceRect.bottom = yOffset + sourceRectHeight;

        return sourceRect;
    } // getAspectRatioCenteredCrop



    /**
     * The axes scale independently and each result is rounded, so 0.5 and 2 on a 10 by 10 bitmap
     * give 5 by 20. A null bitmap gives null.
     */
    public static Bitmap makeScaledBitmap(
            final Bitmap bitmap,
            final float scaleX,
            final float scaleY)
    {
        Bitmap scaledBitmap = null;

        if (bitmap != null)
        {
            final int width = Math.round(bitmap.getWidth() * scaleX);
            final int height = Math.round(bitmap.getHeight() * scaleY);

            scaledBitmap =
                    Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return scaledBitmap;
    } // makeScaledBitmap



    /**
     * Renders at the drawable's intrinsic size. A drawable with no intrinsic size reports -1,
     * which makes the two-size overload return null, and a null drawable throws before that
     * overload's null check runs.
     */
    @Deprecated
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        return drawableToBitmap(
                drawable,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
    } // drawableToBitmap()
    
    
    /**
     * Returns null unless the drawable is non-null and both sizes are positive.
     */
    @Deprecated
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height)
    {
        Bitmap bitmap = null;
        
        if ((drawable != null) &&
                (width > 0) &&
                (height > 0))
        {
            if (drawable instanceof BitmapDrawable)
            {
                // A BitmapDrawable hands back its own bitmap unchanged, and width and height are
                // ignored, so the result can be larger or smaller than asked and is shared with
                // the drawable.
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            else
            {
                bitmap = Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(bitmap);
                // Stretching the bounds over the whole canvas makes the drawable fill the
                // requested size, and the drawable keeps these bounds after the call.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }
        
        return bitmap;
    } // drawableToBitmap()

    
    
    /**
     * Draws a half-transparent white rectangle outline inside the edges and returns the same
     * bitmap, which must be mutable.
     */
    public static Bitmap drawContour(final Bitmap bitmap)
    {
        final Canvas canvas = new Canvas(bitmap);
        
        final Paint paint = new Paint(
                Paint.FILTER_BITMAP_FLAG);
        
        paint.setColor(Color.argb(128, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        
        final Rect border = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        // Insetting by 2 places the centre of the 3-pixel stroke 2 pixels inside the border, so
        // the stroke covers about half a pixel to three and a half pixels in from each edge and is
        // not clipped.
        border.inset(2, 2);
        
        canvas.drawRect(border, paint);
        
        return bitmap;
    } // drawContour()
    
    
    
    /**
     * Works in place on a mutable bitmap and returns it. A null bitmap, or one without an alpha
     * channel, comes back untouched.
     */
    public static Bitmap removeAlpha(final Bitmap bitmap)
    {
        if ((bitmap != null) &&
                bitmap.hasAlpha())
        {
            // Holds one int per pixel, so a 1000 by 1000 bitmap needs a buffer of about 4 MB.
            final int[] srcBuffer = new int[bitmap.getWidth() * bitmap.getHeight()];
            
            bitmap.getPixels(srcBuffer, 0, bitmap.getWidth(), 0, 0,
                    bitmap.getWidth(), bitmap.getHeight());

            for (int i=0; i < srcBuffer.length; ++i)
            {
                // The unsigned shift isolates the top byte as a value from 0 to 255. A signed
                // shift would give negative values for opaque pixels.
                final int alpha = srcBuffer[i] >>> 24;
                
                // Pixels under the 188 cutoff become 0, which is fully transparent black. For
                // example 0x80FFFFFF, with alpha 128, is cleared. Pixels at or above 188 keep
                // their colour and their partial alpha.
                if (alpha < 188)
                {
                    srcBuffer[i] = 0;
                }
            }

            bitmap.setPixels(srcBuffer, 0, bitmap.getWidth(), 0, 0,
                    bitmap.getWidth(), bitmap.getHeight());
        }
        
        return bitmap;
    } // removeAlpha()

    
    
    /**
     * Encodes the bitmap with the given format and quality and writes it to the file, replacing
     * any existing content. Null arguments throw NullPointerException before any file is opened.
     */
    public static void writeBitmapToFile(
            final Bitmap bitmap, 
            final File file, 
            final Bitmap.CompressFormat compressFormat, 
            final int quality){

        if(bitmap == null){
            throw new NullPointerException("Given bitmap cannot be null");
        }
        if(file == null){
            throw new NullPointerException("Given file cannot be null");
        }

        FileOutputStream fileOut = null;
        
        try {
            
            try {
                fileOut = new FileOutputStream(file);
                
                bitmap.compress(compressFormat, quality, fileOut);
            } 
            catch (FileNotFoundException e) {
                // A file that cannot be opened only prints a stack trace and is not rethrown, so
                // the method returns normally and writes nothing.
                e.printStackTrace();
            }
            
        } 
        finally{ 
            // The stream is closed in finally so that a failing compress still releases the file
            // handle. Errors on close are dropped.
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                }
            }
        }
        
    } // writeBitmapToFile()
    
    

    /**
     * Fits the drawable inside a bitmapWidth by bitmapHeight bitmap, keeping its aspect ratio, and
     * centers it. The bitmap always has the requested size and the unused area stays transparent.
     */
    public static Bitmap constructIconFromDrawable(
            final Context context,
            final Drawable drawable,
            final int bitmapWidth,
            final int bitmapHeight)
    {
        int width = bitmapWidth;
        int height = bitmapHeight;
        final int sourceWidth;
        final int sourceHeight;
        float scale = 1.0f;

        if (drawable instanceof PaintDrawable)
        {
            final PaintDrawable painter = (PaintDrawable) drawable;

            // For a PaintDrawable, the intrinsic size is set to the requested box, so the aspect
            // step below sees the box's own ratio.
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }
        else if (drawable instanceof BitmapDrawable)
        {
            // Ensure the bitmap has a density.
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            final Bitmap      bitmap            = bitmapDrawable.getBitmap();

            if (bitmap.getDensity() == Bitmap.DENSITY_NONE)
            {
                // A bitmap without density would report its intrinsic size in raw pixels.
                // Targeting the display metrics makes the intrinsic size agree with how it is
                // drawn on screen.
                bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
            }
        }

        sourceWidth = drawable.getIntrinsicWidth();
        sourceHeight = drawable.getIntrinsicHeight();

        // Non-positive intrinsic sizes skip the aspect step, so the drawable is stretched to the
        // whole box.
        if ((sourceWidth > 0) && (sourceHeight > 0))
        {
            // constraining aspect ratio

            final float        ratio = (float) sourceWidth / sourceHeight;

            // The side that is relatively longer than the box keeps the box size and the other
            // shrinks. A 200 by 100 source in a 100 by 100 box has a ratio of 2, so the height
            // becomes 50; in a 300 by 100 box the width becomes 200.
            if (ratio > (float) bitmapWidth / bitmapHeight)
            {
                height = (int) (width / ratio);
            }
            else
            {
                width = (int) (height * ratio);
            }
        }

        // Create an empty bitmap and a canvas to render the drawable into.
        final Bitmap  bitmap   = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        final Canvas  canvas   = new Canvas();

        canvas.setBitmap(bitmap);

        // Center the drawable within the bitmap while keeping its aspect ratio.
        final int left = (bitmapWidth - width) / 2;
        // With the 50-pixel height from the example above, top is (100 - 50) / 2 = 25, which
        // centers the image vertically.
        final int top = (bitmapHeight - height) / 2;

        // The bounds are saved because drawing needs temporary bounds, and the caller's drawable
        // must keep its layout afterwards.
        final Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(left, top, left + width, top + height);

        canvas.scale(scale, scale, width / 2, height / 2);

        // Paint the drawable onto the bitmap, then restore its original bounds.
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        // Detaching the bitmap from the canvas ends any link between them before the bitmap is
        // returned.
        canvas.setBitmap(null);

        return bitmap;
    } // constructIconFromDrawable()
    
    
    
    /**
     * Decodes in two passes. The first sets only outWidth and outHeight and allocates no pixels,
     * and those values drive the sample size for the real decode.
     */
    public static Bitmap decodeSampledBitmapFromResources(
            final Resources res,
            final int resId,
            final int desiredWidth,
            final int desiredHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate inSampleSize
        options.inSampleSize =
                calculateInSampleSize(
                        options,
                        desiredWidth,
                        desiredHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds must be reset here, or this call would also return no bitmap.
        return BitmapFactory.decodeResource(res, resId, options);
    } // decodeSampledBitmapFromResources()
    
    
    
    /**
     * Returns a power of two that is at least 1. It needs options that already hold outWidth and
     * outHeight from a bounds-only decode.
     */
    public static int calculateInSampleSize(
            final BitmapFactory.Options options,
            final int reqWidth,
            final int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        
        int inSampleSize = 1;

        // Images already within the requested size in both directions keep a sample size of 1.
        if ((height > reqHeight) ||
                (width > reqWidth))
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {
                // Halves are compared so that the decoded image stays at least as large as the
                // request. For a 2000 by 1000 image and a 300 by 300 request, 500 / 1 and 1000 / 1
                // both exceed 300, so the size becomes 2. Then 500 / 2 = 250 stops the loop, which
                // gives a 1000 by 500 decode.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    } // calculateInSampleSize()   



    /**
     * Passes INTRINSIC_SIZE on both axes, so the drawable renders at its own size, or at 100 by
     * 100 if it has none.
     */
    public static Bitmap constructBitmapFromDrawable(
            final Resources resources,
            final Drawable drawable)
    {
        return constructBitmapFromDrawable(
                resources,
                drawable,
                0,
                0);
    } // constructBitmapFromDrawable()
    
    
    
    public static Bitmap constructBitmapFromDrawable(
            final Resources resources,
            final Drawable drawable,
            final int maxWidth,
            final int maxHeight)
    {
        // Negative limits are rejected. The XOR rejects INTRINSIC_SIZE on exactly one axis, so a
        // call is valid only with both limits positive or both zero.
        if ((maxWidth < 0) ||
                (maxHeight < 0))
        {
            throw new IllegalArgumentException(
                    "maxWidth and maxHeight must be greater than 0 or INTRINSIC_SIZE. " +
                    "maxWidth = " + maxWidth + ", maxHeight = " + maxHeight);
        }
        else if ((maxWidth == INTRINSIC_SIZE) ^
                (maxHeight == INTRINSIC_SIZE))
        {
            throw new IllegalArgumentException(
                    "INTRINSIC_SIZE is not currently supported on only one axis. " +
                    "maxWidth = " + maxWidth + ", maxHeight = " + maxHeight);
        }
        else
        {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            
            boolean intrinsicDrawable = true;

            // Drawables without a usable intrinsic size take the maximum box as their size and are
            // later drawn without canvas scaling.
            if ((width <= 0) ||
                    (height <= 0))
            {
                intrinsicDrawable = false;
                width = maxWidth;
                height = maxHeight;
            }
            
            final boolean useIntrinsics =
                    (maxWidth == INTRINSIC_SIZE)
                    || (maxHeight == INTRINSIC_SIZE);
            
            // This happens only in intrinsic mode with a drawable that has no size, because then
            // the sizes are still 0 from the limits. The 100 by 100 fallback avoids creating a
            // zero-sized bitmap.
            if (useIntrinsics &&
                    ((height == 0) || (width == 0)))
            {
                width = 100;
                height = 100;
            }

            if (drawable instanceof PaintDrawable)
            {
                final PaintDrawable painter = (PaintDrawable) drawable;

                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            }
            else if (drawable instanceof BitmapDrawable)
            {
                // Ensure the bitmap has a density.
                final BitmapDrawable bitmapDrawable =
                        (BitmapDrawable) drawable;
                final Bitmap bitmap = bitmapDrawable.getBitmap();

                if (bitmap.getDensity() == Bitmap.DENSITY_NONE)
                {
                    bitmapDrawable.setTargetDensity(resources.getDisplayMetrics());
                }
            }


            float scale = 1.0f;
            int textureWidth = width;
            int textureHeight = height;

            // Shrinks only when limits are given and the size goes past them, and it never
            // enlarges. An intrinsic 400 by 200 with a 100 by 100 limit gives scales of 0.25 and
            // 0.5. The smaller one, 0.25, makes a 100 by 50 texture.
            if (!useIntrinsics &&
                    ((width > maxWidth) || (height > maxHeight)))
            {
                // Determine how much to scale so that both dimensions fit within the maximum size.
                final float widthScale = (float) maxWidth / width;
                final float heightScale = (float) maxHeight / height;

                scale = Math.min(widthScale, heightScale);

                textureWidth = (int) (width * scale);
                textureHeight = (int) (height * scale);
            }


            // Use the drawable's bounds as the icon borders, so that the rendered drawable will match
            // the on-screen representation.
            final Rect oldBounds = drawable.copyBounds();

            // The bounds stay at full size while the canvas is scaled down, so the drawable lays
            // out as it does on screen and is then shrunk to fit the texture.
            drawable.setBounds(0, 0, width, height);

            // Create an empty bitmap and a canvas to render the drawable into.
            final Bitmap bitmap =
                    Bitmap.createBitmap(
                            textureWidth,
                            textureHeight,
                            Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas();

            canvas.setBitmap(bitmap);

            // Only intrinsically sized drawables need the scale. For the others, the width and
            // height equal the limits, so the scale stays 1.
            if (intrinsicDrawable)
            {
                canvas.scale(scale, scale);
            }

            // Paint the drawable onto the bitmap, then restore its original bounds.
            drawable.draw(canvas);
            canvas.setBitmap(null);
            drawable.setBounds(oldBounds);

            return bitmap;
        }
    } // constructBitmapFromDrawable()
    
    
    
    /**
     * Scales the source to fully cover the destination, keeping its aspect ratio, and centers it
     * so the overflow is cropped equally on both sides. The source must be non-null.
     */
    public static Bitmap createCenterCropBitmap(
            final Bitmap srcBitmap,
            final int dstWidth,
            final int dstHeight)
    {
        final int srcWidth = srcBitmap.getWidth();
        final int srcHeight = srcBitmap.getHeight();
        
            float dx = 0.0f;
            float dy = 0.0f;
            float scale;
            
            // Cross-multiplying compares the aspect ratios without dividing. A source wider than
            // the destination is scaled to match the height and its width overflows. Otherwise it
            // is scaled to match the width.
            if(srcWidth*dstHeight > dstWidth*srcHeight){
                scale = (float)dstHeight / srcHeight;

                // For a 400 by 200 source in a 100 by 100 destination, the scale is 0.5 and the
                // scaled width is 200, so dx is (100 - 200) * 0.5 = -50. That shifts the image
                // left by half of the excess.
                dx = (dstWidth - srcWidth * scale) * 0.5f;
            }
            else{
                scale = (float)dstWidth / srcWidth;

                dy = (dstHeight - srcHeight * scale) * 0.5f;
            }
            
            Matrix drawMatrix = new Matrix();
            drawMatrix.setScale(scale, scale);
            // The translation comes after the scale, so the offsets are in destination pixels, and
            // adding 0.5 before the int cast rounds them.
            drawMatrix.postTranslate((int)(dx + 0.5f), (int) (dy + 0.5f));

            Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(dstBitmap);
            c.drawBitmap(srcBitmap, drawMatrix, null);
            c.setBitmap(null);
            return dstBitmap;
            
    } // createCenterCropBitmap()
    
    
    /**
     * Reads only the encoded dimensions without allocating pixels, and returns them in width,
     * height order.
     */
    public static int[] getImageResourceSize(
            final Context context,
            final int resource)
    {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resource, dimensions);
        final int height = dimensions.outHeight;
        final int width = dimensions.outWidth;
        return new int[] {width, height};
    }
    
    
    /**
     * Returns the smallest size at the source's aspect ratio that covers the destination, by
     * taking the larger of the two scale factors. A 400 by 300 source for 200 by 200 uses a scale
     * of about 0.667 and returns 267 by 200. The source sizes must be non-zero.
     */
    public static int[] getSizeToFill(
            final int sourceWidth,
            final int sourceHeight,
            final int destinationWidth,
            final int destinationHeight)
    {
        final float widthScaleFactor = (float) destinationWidth / sourceWidth;
        final float heightScaleFactor = (float) destinationHeight / sourceHeight;
        final float finalScaleFactor = Math.max(widthScaleFactor, heightScaleFactor);

        final int finalWidth = Math.round(sourceWidth * finalScaleFactor);
        final int finalHeight = Math.round(sourceHeight * finalScaleFactor);

        return new int[] {finalWidth, finalHeight};
    } // getSizeToFill
    
    
} // class BitmapUtils
