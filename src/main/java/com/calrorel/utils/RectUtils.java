/*
 * Static helpers for android.graphics Rect and RectF: hit-testing points against one rect or an
 * array, translating, scaling, centering, aligning, fitting one rect inside another while keeping
 * its aspect ratio, and interpolating between two rects. Many methods change the Rect passed in
 * and return that same object, while scaleRect, makeScaledRect, the interpolation methods, copy
 * and the RectF fit methods build new objects, so callers must know which kind they call before
 * reusing an argument. fitRectInside relies on isZero and centerRectOver, and the RectF fit path
 * relies on getCenterOffset.
 */
package com.calrorel.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class RectUtils {

    public static Point getCenterPoint(Rect rect) {
        return new Point(rect.centerX(), rect.centerY());
    }
    public static boolean contains(Rect rect, Point point) {
        return point == null ? false : contains(rect, point.x, point.y);
    }

    public static boolean contains(Rect rect, int x, int y) {
        // A null rect gives false; Rect.contains counts the left and top edges as inside but the
        // right and bottom edges as outside, so (10,5) misses a rect from (0,0) to (10,10).
        return rect == null ? false : rect.contains(x,y);
    }

    public static boolean contains(Rect rect, float x, float y) {
        // Casting truncates toward zero, so x = -0.5 becomes 0 and lands inside a rect whose left
        // edge is 0.
        return contains(rect, (int)x, (int)y);
    }

    /**
     * Returns the first rect in array order that holds the point, or null when none does; null
     * entries are passed over because the single-rect check gives false for them.
     */
    public static Rect contains(Rect[] rects, float x, float y) {
        Rect r = null;

        for (Rect rect : rects) {
            if (RectUtils.contains(rect, x, y)) {
                r = rect;
                break;
            }
        }

        return r;
    }

    public static Rect contains(Rect[] rects, Point point) {
        // Unlike contains(Rect, Point), a null point throws here.
        return contains(rects, point.x, point.y);
    }

    public static boolean intersect(Rect rectA, Rect rectB) {
        // Either argument null gives false; Rect.intersects needs a shared area, so rects that
        // only touch, such as 0..10 and 10..20, do not intersect.
        return !(rectA != null && rectB != null) ? false : Rect.intersects(rectA,rectB);
    }

    public static boolean contains(Rect contained, Rect container) {
        // True only when container is non-empty and fully holds contained; a null container
        // throws.
        return container.contains(contained);
    }

    public static Rect offset(Rect toMove, Rect source){
        // Translates toMove in place by source's top-left, turning coordinates relative to source
        // into source's own space: (5,5,15,15) over a source at (100,40) becomes (105,45,115,55).
        toMove.offset(source.left, source.top);
        return toMove;
    }

    /*  moves the object so that it's center matches
    *   the container's center
    *
    *   @ args:
    *       @ target: object to be moved
    *       @ container: object containing the target
    *
    *   @return:
    *       target: target but with only it's center updated
    *
    */
    public static Rect centerRectX(Rect target, Rect container) {
        // Only x moves; size and vertical position are kept. Target 0..10 in container 0..100
        // shifts by 50 - 5 = 45, ending at 45..55.
        target.offset(container.centerX() - target.centerX() , 0);
        return target;
    }

    // returns the rect with the larger sum of width and height
    public static Rect getLargest(Rect r1, Rect r2) {
        int sum1 = r1.width() + r1.height();
        int sum2 = r2.width() + r2.height();

        // On equal sums r1 is returned.
        return sum1 < sum2 ? r2 : r1;
    }

    public static Rect zeroOffsetRect(Rect toZeroRect) {
        toZeroRect.offset(
                - toZeroRect.left,
                - toZeroRect.top);
        return toZeroRect;
    }

    // need to also update to include other type of scaling
    public static Rect scaleRect(Rect toScaleRect, float scale) {
        Rect r = new Rect(toScaleRect);
        return makeScaledRect(r, scale);
    }

    // need to also update to include other type of scaling
    public static Rect makeScaledRect(Rect to_scale_rect, float scale) {
        Rect r = new Rect(to_scale_rect);

        // The size change per axis comes from the truncated scaled size, then is halved and
        // applied to both sides so the rect grows or shrinks about its center. Example: 100x50 at
        // scale 1.5 gives 50 and 25, halved to 25 and 12; inset(-25,-12) yields 150x74, the odd
        // pixel lost to integer division. A scale below 1 gives a positive inset, which shrinks
        // the rect.
        int diff_width = (int)(to_scale_rect.width() * scale) - to_scale_rect.width();
        int diff_height = (int)(to_scale_rect.height() * scale) - to_scale_rect.height();
        diff_width /= 2;
        diff_height /= 2;

        r.inset( -diff_width, -diff_height);

        return r;
    }

    // need to also update to include other type of scaling
    public static Rect centerRectOver(Rect positionReferenceRect, Rect toCenterRect) {
        // fit to boundary; compare view dim to bitmap dim
        int left = positionReferenceRect.left + ((positionReferenceRect.width() - toCenterRect.width()) / 2);
        // Keeps toCenterRect's size and rewrites its position so both centers coincide: reference
        // (0,0,100,100) and a 40x20 rect give (30,40,70,60). A rect larger than the reference gets
        // a negative offset and overhangs both sides.
        int top = positionReferenceRect.top + ((positionReferenceRect.height() - toCenterRect.height()) / 2);

        int right = left + toCenterRect.width();
        int bottom = top + toCenterRect.height();

        toCenterRect.set(left, top, right, bottom);

        return toCenterRect;
    }

    public static boolean isZero(Rect rect) {
        // Only a zero width or height counts; an inverted rect with negative width is not zero
        // here.
        return rect.width() == 0 || rect.height() == 0;
    }

    // need to also update to include other type of fitting
    public static Rect fitRectInside(Rect positionReferenceRect, Rect target) {
        return fitRectInside(positionReferenceRect, target, true);
    }

    // need to also update to include other type of fitting
    public static Rect fitRectInside(Rect positionReferenceRect, Rect target, boolean scaleUp) {

        // r is target itself, so target is resized and moved in place.
        Rect r = target;
        // If either rect has zero width or height, target comes back unchanged and uncentered,
        // which also keeps the ratios below from dividing by zero.
        if (!RectUtils.isZero(positionReferenceRect) && !RectUtils.isZero(target)) {
            // With scaleUp false, a target that already fits in both dimensions keeps its size and
            // is only centered.
            if (scaleUp || target.width() > positionReferenceRect.width()
                    || target.height() > positionReferenceRect.height()) {
                // determine what part of the non-considered dimension to scale
                float scale_width   = (float)target.width()  / (float)positionReferenceRect.width();
                float scale_height  = (float)target.height() / (float)positionReferenceRect.height();

                // The axis with the larger ratio overflows first, so it is pinned to the reference
                // size and the other follows the target's aspect ratio. Reference 200x100 and
                // target 400x100 give ratios 2 and 1, so width 200 and height 200*100/400 = 50;
                // centering then sets top to 25.
                boolean scale_wide = scale_width   > scale_height;

                if (scale_wide) {
                    int f_width  = positionReferenceRect.width();
                    int f_height = (int)((float)positionReferenceRect.width() * target.height() / target.width());

                    r.right = r.left + f_width;
                    r.bottom = r.top + f_height;
                } else {
                    int f_width = (int) ((float) positionReferenceRect.height() * target.width() / target.height());
                    int f_height = positionReferenceRect.height();

                    r.right = r.left + f_width;
                    r.bottom = r.top + f_height;
                }
            }

            // fit to boundary; compare view dim to bitmap dim
            r = centerRectOver(positionReferenceRect, r);
        }
        return r;
    }

    public static boolean fitsInside(Rect referenceRect, Rect target) {
        // Compares sizes only; positions are ignored.
        return target.width() <= referenceRect.width() &&
                target.height() <= referenceRect.height();
    }

    public static Rect populateRectForBitmap(Bitmap bitmap, Rect to_populate_rect) {
        to_populate_rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return to_populate_rect;
    }

    public static boolean equals(Rect r1, Rect r2) {
        // Compares the four edges; a null argument throws rather than giving false.
        boolean result = r1.left == r2.left;
        result = result && r1.top == r2.top;
        result = result && r1.right == r2.right;
        result = result && r1.bottom == r2.bottom;

        return result;
    }

    public static Rect alignToTop(Rect positionReferenceRect, Rect target) {
        int y_offset = positionReferenceRect.top - target.top;
        target.offset(0, y_offset);
        return target;
    }

    public static Rect alignToBottom(Rect positionReferenceRect, Rect target) {
        Rect r = target;

        // Makes the bottoms coincide: reference bottom 100 and target 0..20 move target to
        // 80..100.
        int y_offset = positionReferenceRect.bottom - target.bottom;
        r.offset(0, y_offset);

        return r;
    }

    public static Rect alignToCenterVertical(Rect positionReferenceRect, Rect target) {
        Rect r = target;

        // Makes the vertical centers coincide: reference 0..100 and target 0..20 give
        // 50 - 10 = 40, moving target to 40..60.
        int y_offset = positionReferenceRect.centerY() - target.centerY();

        r.offset(0, y_offset);

        return r;
    }

    /*
       a ----------------------- b
       c -----------------d
            p?

        where 0 <= p <= 1
    */
    public static Rect getNewRectTransitionFrom(Rect startRect, Rect endRect, float fraction)
    {
        // Each edge moves linearly and each step is truncated toward zero, so left 0 to 10 at
        // fraction 0.55 gives 5. Fraction is not clamped, so values outside 0..1 extrapolate.
        int left = startRect.left + (int) ((endRect.left - startRect.left) * fraction);
        int top = startRect.top + (int) ((endRect.top - startRect.top) * fraction);

        int right = startRect.right + (int) ((endRect.right - startRect.right) * fraction);
        int bottom = startRect.bottom + (int) ((endRect.bottom - startRect.bottom) * fraction);

        return new Rect(left, top, right, bottom);
    }

    /*
       a ----------------------- b
       c -----------------d
            p?

        where 0 <= p <= 1
    */
    public static RectF interpolateRect(RectF startRect, RectF targetRect, float value) {
        RectF rectToReturn = new RectF();
        // Same blend kept in floats without truncation; value 0 yields a copy of startRect and 1 a
        // copy of targetRect.
        rectToReturn.left = startRect.left + (targetRect.left - startRect.left) * value;
        rectToReturn.top = startRect.top + (targetRect.top - startRect.top) * value;
        rectToReturn.right = startRect.right + (targetRect.right - startRect.right) * value;
        rectToReturn.bottom = startRect.bottom + (targetRect.bottom - startRect.bottom) * value;
        return rectToReturn;
    }

    public static Rect interpolateRect(Rect startRect, Rect targetRect, float value) {
        Rect rectToReturn = new Rect();
        rectToReturn.left = startRect.left + (int) (((targetRect.left - startRect.left) * value));
        rectToReturn.top = startRect.top + (int) (((targetRect.top - startRect.top) * value));
        rectToReturn.right = startRect.right + (int) (((targetRect.right - startRect.right) * value));
        rectToReturn.bottom = startRect.bottom + (int) (((targetRect.bottom - startRect.bottom) * value));
        return rectToReturn;
    }

    // assumes all value will be greater >= 0
    public static Rect pad(Rect rect, int left, int top, int right, int bottom) {
        // Moves each edge inward and changes rect in place; negative amounts grow it instead.
        rect.left += left;
        rect.top += top;
        rect.right -= right;
        rect.bottom -= bottom;

        return rect;
    }

    public static Rect[] copy(Rect[] rects) {
        // Each element is a new Rect with the same edges, so moving a copy never moves an
        // original.
        Rect[] r = new Rect[rects.length];
        for (int i = 0; i < rects.length; ++i) {
            r[i] = new Rect(rects[i]);
        }

        return r;
    }

    public static Rect[] offset(Rect[] rects, int x, int y) {
        for (int i = 0; i < rects.length; ++i) {
            rects[i].offset(x, y);
        }

        return rects;
    }

    public static Rect[] offset(Rect[] rects, Rect source) {
        for (int i = 0; i < rects.length; ++i) {
            rects[i].offset(source.left, source.top);
        }

        return rects;
    }

    public static Rect[] add(int addAt, Rect[] addToRects, Rect[] toAdd) {

        // Stores toAdd's references from index addAt onward, overwriting existing entries; the
        // array never grows, so addAt + toAdd.length past its length throws
        // ArrayIndexOutOfBoundsException, and the rects end up shared, not copied.
        for (int i = 0, addIndex = addAt; i < toAdd.length; ++i, ++addIndex) {
            addToRects[addIndex] = toAdd[i];
        }

        return addToRects;
    }


    /* returns a RectF sized like refRect, scaled in proportion so that it fits
    *  inside targetRect and centered
    *   */
    public static RectF getRectFThatFitsInside(Rect targetRect, Rect refRect) {
        // Both Rects are wrapped in new RectF objects, so the arguments are never changed.
        return makeRectFThatFitsInside(new RectF(targetRect), new RectF(refRect), true, true);
    }

    /* returns a RectF sized like refRect, scaled in proportion so that it fits
    *  inside targetRect; it is offset to center if shouldCenter is true
    *   */
    public static RectF getRectFThatFitsInside(Rect targetRect, Rect refRect, boolean shouldCenter) {
        return makeRectFThatFitsInside(new RectF(targetRect), new RectF(refRect), shouldCenter, true);
    }

    /* returns a RectF sized like refRect, scaled in proportion so that it fits
    *  inside targetRect and centered
    *   */
    public static RectF getRectFThatFitsInside(RectF targetRect, RectF refRect) {
       return getRectFThatFitsInside(targetRect, refRect, true);
    }

    /* returns a RectF sized like refRect, scaled in proportion so that it fits
    *  inside targetRect; it is offset to center if shouldCenter is true
    *   */
    public static RectF getRectFThatFitsInside(RectF targetRect, RectF refRect, boolean shouldCenter) {
        return makeRectFThatFitsInside(targetRect, refRect, shouldCenter, true);
    }

    /* returns a RectF sized like refRect, scaled in proportion so that it fits
    *  inside targetRect; the scale is capped at 1 unless allowScaleUp is true,
    *  and the result is offset to center if shouldCenter is true
    *   */
    public static RectF makeRectFThatFitsInside(RectF targetRect, RectF refRect, boolean shouldCenter, boolean allowScaleUp) {
        RectF r = new RectF();

        // The smaller ratio makes both dimensions fit: target 200x100 and ref 50x50 give ratios 4
        // and 2, so scale 2 and a 100x100 result.
        float scaleX = targetRect.width() / refRect.width();
        float scaleY = targetRect.height() / refRect.height();

        float scale = Math.min(scaleX, scaleY);

        // With allowScaleUp false the same example stays 50x50, so small sources are never
        // enlarged.
        if (!allowScaleUp && scale > 1) {
            scale = 1;
        }

        r.left      = targetRect.left;
        r.right     = r.left + refRect.width() * scale;
        r.top       = targetRect.top;
        r.bottom    = r.top + refRect.height() * scale;

        if (shouldCenter) {
            // getCenterOffset gives the absolute top-left that centers r in targetRect.
            PointF offset = getCenterOffset(targetRect, r);

            r.offsetTo(offset.x, offset.y);
        }

        return r;
    }

    public static PointF getCenterOffset(RectF outerRect, RectF innerRect) {
        PointF p = new PointF();
        // Returns the absolute top-left at which innerRect would sit centered in outerRect, not a
        // delta: outer left 10 and width 100 with inner width 40 give x = 10 + 30 = 40.
        p.x = outerRect.left + (outerRect.width() - innerRect.width()) * 0.5f;
        p.y = outerRect.top + (outerRect.height() - innerRect.height()) * 0.5f;
        return p;
    }
}
