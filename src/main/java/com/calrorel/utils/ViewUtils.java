/*
 * Static helpers for Android views: adding or removing a direct child only when needed, reading a
 * view's bounds into a Rect, capturing one view or several views as a bitmap, converting rects and
 * points between view-local and screen coordinates, positioning a view by location, translation or
 * scroll, and sizing a ListView to fit its rows. The methods keep no state between calls.
 * Coordinate conversions go through screen positions from View.getLocationOnScreen, so translating
 * between two views is local-to-screen on one view, then screen-to-local on the other. The
 * multi-view capture is built on the single-view capture, which needs the view to be in a
 * hierarchy.
 */
package com.calrorel.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Utility methods for doing slightly complex things with views.
 */
public class ViewUtils {
    private static final String TAG = "ViewUtils";

    /**
     * Just a quick cast convenience method.
     */
    @SuppressWarnings("unused")
    public static View asView(Object obj) {
        // A null obj passes through as null; any other non-View object makes the cast throw
        // ClassCastException.
        return (View) obj;
    }
    
    /**
     * Add the view if it is not already part of the viewGroup.
     */
    public static void addViewIfRemoved(View view, ViewGroup vGroup) {
        // Null arguments are ignored. The containsView check keeps addView from being called with
        // a view that is already a direct child of vGroup.
        if(view == null || vGroup == null) return;
        if(!containsView(view, vGroup)) {
            vGroup.addView(view);
        }
    }
    
    /**
     * Remove the view if it was already added.
     */
    public static void removeViewIfAdded(View view, ViewGroup vGroup) {
        if(view == null || vGroup == null) return;
        // Only a direct child is removed; a view nested deeper, or one under another parent, is
        // left where it is.
        if(containsView(view, vGroup)) {
            vGroup.removeView(view);
        }
    }
    
    /**
     * Checks if the view is part of the viewGroup.
     */
    public static boolean containsView(View view, ViewGroup vGroup) {
        if(vGroup == null || view == null) return false;
        // indexOfChild searches only the group's direct children and returns -1 when the view is
        // absent, so a grandchild counts as not contained.
        int existsIndex = vGroup.indexOfChild(view);
        return existsIndex != -1;
    }
    
    /**
     * Set the rect to correspond to the view bounds. View is assumed to be a
     * rectangle.
     */
    public static void convertViewBoundsToRect(View view, Rect rect) {
        // A null rect is a caller error and throws, while a null view is allowed and yields the
        // empty rect (0,0,0,0).
        if (rect == null) {
            throw new NullPointerException("Given rect cannot be null");
        }
        if (view == null) {
            rect.set(0, 0, 0, 0);
            return;
        }
        // These getters give the bounds in the parent's coordinate system, not screen coordinates.
        int l = view.getLeft();
        int t = view.getTop();
        int r = view.getRight();
        int b = view.getBottom();
        rect.set(l, t, r, b);
    }

    /**
     * Returns a new rect corresponding to the view bounds. View is assumed to be a
     * rectangle.
     */
    public static Rect getRectForViewBounds(View view) {
        if (view == null) {
            // A null view gives an empty rect rather than null, so callers can use the result
            // without a null check.
            return new Rect();
        }
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Create a bitmap from the view geometry containing the drawn view as of the moment this
     * function is called. The view needs to be in view hierarchy for the call to succeed!
     * 
     * If drawContour is set to true, will drawContour using BitmapUtils.drawContour().
     */
    public static Bitmap getBitmapFor(View view, boolean drawContour) {
        if (view != null) {
            try {
                // wasCacheEnabled records whether caching was already on, so the method destroys
                // only a cache it enabled itself and keeps a cache the caller had enabled.
                boolean wasCacheEnabled = true;
                if (view.isDrawingCacheEnabled() == false) {
                    view.setDrawingCacheEnabled(true);
                    wasCacheEnabled = false;
                }
                view.buildDrawingCache();
                // getDrawingCache(true) requests the auto-scaled cache. It may return null, and in
                // that case the method returns null without making a copy.
                Bitmap bitmap = view.getDrawingCache(true);
                Bitmap copy = null;
                if (bitmap != null) {
                    // A new bitmap with the same width, height and config is filled through
                    // BitmapUtils.copyInto and returned, so the result is a separate object from
                    // the cache bitmap that destroyDrawingCache may discard below.
                    copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    BitmapUtils.copyInto(bitmap, copy);
                    if(drawContour) {
                        BitmapUtils.drawContour(copy);
                    }
                }
                if (wasCacheEnabled == false) {
                    view.destroyDrawingCache();
                }
                return copy;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "CACHED BITMAP IS TOO LARGE TO BE CREATED!");
            }
        }
        return null;
    }
    
    /**
     * Shortcut to call getBitmapFor(view, false)
     */
    public static Bitmap getBitmapFor(View view) {
        return getBitmapFor(view, false);
    }
    
    /**
     * Orientation codes for getBitmapFor(View[], int); any value other than HORIZONTAL is handled
     * as vertical.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    
    /**
     * Create a bitmap encapsulating the views in the given array.
     * 
     * @param views The given array of views, if this is null, null will be returned.
     * @param orientation The orientation of the bitmaps. either ViewUtils.HORIZONTAL or ViewUtils.VERTICAL.
     * @return The created bitmap, or null.
     */
    public static Bitmap getBitmapFor(View[] views, int orientation) {
        if (views == null) {
            return null;
        }
        // In the first pass each view is captured and the output is sized. Horizontally the widths
        // add up and the height is the tallest; vertically the heights add up and the width is the
        // widest. For example, views of 100x50 and 80x70 give 180x70 horizontally or 100x120
        // vertically. A view that cannot be captured makes the whole result null.
        Bitmap[] bitmaps = new Bitmap[views.length];
        int outputWidth = 0;
        int outputHeight = 0;
        for(int i=0; i<views.length; i++) {
            bitmaps[i] = getBitmapFor(views[i]);
            if (bitmaps[i] == null) {
                return null;
            }
            int bitmapWidth = bitmaps[i].getWidth();
            int bitmapHeight = bitmaps[i].getHeight();
            if(orientation==HORIZONTAL) {
                outputWidth += bitmapWidth;
                if(bitmapHeight>outputHeight) {
                    outputHeight = bitmapHeight;
                }
            } else {
                outputHeight += bitmapHeight;
                if(bitmapWidth>outputWidth) {
                    outputWidth = bitmapWidth;
                }
            }
        }
        Bitmap combinedBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas combinerCanvas = new Canvas();
        combinerCanvas.setBitmap(combinedBitmap);
        int xCursor = 0;
        int yCursor = 0;
        // In the second pass each capture is drawn at the running cursor, which then advances by
        // that capture's width or height. In the example above, the second view is drawn at x=100
        // or at y=50.
        for(int i=0; i<bitmaps.length; i++) {
            combinerCanvas.drawBitmap(bitmaps[i], xCursor, yCursor, null);
            // Stack the bitmaps along the requested orientation
            if(orientation==HORIZONTAL) {
                xCursor += bitmaps[i].getWidth();
            } else {
                yCursor += bitmaps[i].getHeight();
            }
        }
        return combinedBitmap;
    }

    /**
     * Identity matrix, to save having to recreate it
     * all the time.
     */
    public static Matrix IDENTITY_MATRIX = new Matrix();

    /**
     * Converts the given rect in the coordinate system local
     * to the given view to a new rect in the global coordinate.
     * 
     * Function does NOT modify the input rect.
     */
    public static Rect localToGlobal(Rect local, View localView) {
        Rect result = local;
        if(localView!=null && local!=null) {
            // getLocationOnScreen overwrites both array entries with the view's screen position,
            // so the initial local.left and local.top values do not affect the offset.
            int[] globalOffset = new int[] {local.left, local.top};
            localView.getLocationOnScreen(globalOffset);
            // The offset is applied to a copy, so the input stays unchanged. With a null rect or
            // null view, the input itself is returned.
            result = new Rect(local);
            result.offset(globalOffset[0], globalOffset[1]);
        }

        return result;
    }
    
    /**
     * Converts the given rect global coordinate to a new
     * rect in the local coordinate system of the given view.
     * 
     * Function does NOT modify the input rect.
     */
    public static Rect globalToLocal(Rect global, View localView) {
        if(localView!=null) {
            if(global!=null) {
                int[] globalOffset = new int[] {0, 0};
                localView.getLocationOnScreen(globalOffset);
                Rect result = new Rect(global);
                // Subtracting the view's screen position inverts localToGlobal: (10,20,14,24)
                // against a view at screen (10,20) gives (0,0,4,4). If either argument is null,
                // the case is logged at debug level and the input is returned as it is.
                result.offset(-globalOffset[0], -globalOffset[1]);
                return result;
            } else {
                Log.d(TAG, "globalRect==null");
            }
        } else {
            Log.d(TAG, "localView==null");
        }
        
        return global;
    }
    
    /**
     * Converts the given rect designated in the coordinate
     * of fromView to a new rect in the coordinate system
     * of toView.
     */
    public static Rect translateCoordinates(Rect rect, View fromView, View toView) {
        Rect result = rect;
        // With both views given, the rect passes through screen coordinates. For example,
        // (0,0,4,4) in a view at screen (10,20) becomes (10,20,14,24), then (10,15,14,19) relative
        // to a view at (0,5). A null rect passes through both steps and comes back null.
        if(fromView!=null && toView!=null) {
            Rect global = ViewUtils.localToGlobal(rect, fromView);
            result = ViewUtils.globalToLocal(global, toView);
        }
        return result;
    }
    
    /**
     * Converts the given point local to the view to be global.
     */
    public static Point localToGlobal(Point localPoint, View localView) {
        // A fresh result Point is allocated here; use the three-argument overload to reuse a Point
        // instead.
        return localToGlobal(localPoint, new Point(), localView);
    }
    
    /**
     * Same as localToGlobal(Point, View) but it uses the given point to recycle
     * for storage.
     */
    public static Point localToGlobal(Point local, Point result, View localView) {
        // Unlike the Rect version, local is not null-checked, so it must be non-null whenever
        // localView is. result is overwritten, and when localView is null the input point object
        // itself is returned instead of result.
        if(localView!=null) {
            int[] globalOffset = new int[] {local.x, local.y};
            localView.getLocationOnScreen(globalOffset);
            result.set(local.x, local.y);
            result.offset(globalOffset[0], globalOffset[1]);
        } else {
            result = local;
        }
        return result;
    }
    
    /**
     * Converts the given point global to the view to be local to the view.
     */
    public static Point globalToLocal(Point globalPoint, View localView) {
        return globalToLocal(globalPoint, new Point(), localView);
    }
    
    /**
     * Converts the given point global to the view to be local to the view.
     * This also uses the given point to recycle for storage.
     */
    public static Point globalToLocal(Point global, Point result, View localView) {
        if(localView!=null) {
            int[] globalOffset = new int[] {0, 0};
            localView.getLocationOnScreen(globalOffset);
            // result is overwritten with global minus the view's screen position. global must be
            // non-null whenever localView is, and with no view the global point itself is
            // returned.
            result.set(global.x, global.y);
            result.offset(-globalOffset[0], -globalOffset[1]);
        } else {
            result = global;
        }
        return result;
    }
    
    public static Point translateCoordinates(Point point, View fromView, View toView) {
        // This follows the same screen-coordinate round trip as the Rect overload. Each step
        // writes into its own new Point, so the input is not modified, and it is returned
        // unchanged when either view is null.
        Point result = point;
        if(fromView!=null && toView!=null) {
            Point global = localToGlobal(point, fromView);
            result = globalToLocal(global, toView);
        }
        return result;
    }

    /**
     * Position enumeration for controlling the positioning function. NORMAL sets the view
     * position, TRANSLATION sets the view translation, SCROLL scrolls the view content by
     * the negated position.
     */
    public static enum PositionMethod {
        NORMAL, TRANSLATION, SCROLL
    }

    /**
     * Lint's new-API check is suppressed for these positioning methods, which call setX,
     * setTranslationX, setScrollX and their vertical counterparts.
     */
    @SuppressLint("NewApi")
    public static void positionX(View view, int x) {
        positionX(view, x, PositionMethod.NORMAL);
    }

    /**
     * Unlike positionX, which defaults to NORMAL, this default is SCROLL, so y is applied as a
     * negated scroll offset rather than as a position.
     */
    @SuppressLint("NewApi")
    public static void positionY(View view, int y) {
        positionY(view, y, PositionMethod.SCROLL);
    }

    @SuppressLint("NewApi")
    public static void positionX(View view, int x, PositionMethod method) {
        if (method == PositionMethod.NORMAL) {
            view.setX(x);
        } else if (method == PositionMethod.TRANSLATION) {
            view.setTranslationX(x);
        } else if (method == PositionMethod.SCROLL) {
            // SCROLL negates the value because scrolling moves content opposite to the offset: x =
            // 30 sets scrollX to -30, which shifts the content 30 px to the right. A null method
            // matches no branch and does nothing.
            view.setScrollX(-x);
        }
    }

    @SuppressLint("NewApi")
    public static void positionY(View view, int y, PositionMethod method) {
        if (method == PositionMethod.NORMAL) {
            view.setY(y);
        } else if (method == PositionMethod.TRANSLATION) {
            view.setTranslationY(y);
        } else if (method == PositionMethod.SCROLL) {
            // This uses the same mapping as positionX, on the vertical axis.
            view.setScrollY(-y);
        }
    }
    
    /**
     * Converts a drawable (which has no concept of going offscreen) into a bitmap.
     * @param drawable The Drawable to be converted.
     * @return The converted Bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // For a BitmapDrawable the drawable's own bitmap is returned rather than a copy, so the
        // result is shared with the drawable.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Other drawables are rendered at their intrinsic size, or 1 by 1 when they have none.
            // setBounds changes the drawable's own bounds as a side effect, and those bounds
            // remain after the call.
            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable
                    .getIntrinsicHeight()), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        
        return bitmap;
    }
    
    /**
     * Takes a List View, which has unknown height/width, resizes it to fit all of its rows
     * and returns a point with its total size.
     * @param list The list to measure.
     * @return The width of the first row and the total height of all rows, or null if the list is empty.
     */
    public static Point getDimensionsOfListView(ListView list) {
        Point rv = new Point(0,0);
        
        // The list must already have an adapter, because getCount is called on it directly.
        ListAdapter adapter = list.getAdapter();
        // An empty adapter causes an error log and a null return, before any layout parameters are
        // touched.
        if (adapter.getCount() < 1)
        {
            rv = null; 
            Log.e(TAG, "getDimensionsOfListView : no items to determine size! returning null");
            return rv;
        }
        
        // Determine height of all list elements. The width is taken from the first element.
        int totalHeight = 0;
        // The width comes only from row 0, measured without constraints. Every row, including row
        // 0 again, is then freshly created without a convertView and measured the same way to sum
        // the heights.
        View sampleView = adapter.getView(0, null, list);
        sampleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = sampleView.getMeasuredWidth();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View listItem = adapter.getView(i, null, list);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
            // The running height is logged at warning level, with the row index appended to the
            // tag.
            Log.w("HEIGHT" + i, String.valueOf(totalHeight));
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // The layout height adds one divider between each pair of rows, but the returned y counts
        // only the rows. For example, three 40 px rows with a 2 px divider give params.height 124
        // and y 120.
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
        list.requestLayout();
        rv.y = totalHeight;
        rv.x = width;
        
        return rv;
    }

}
