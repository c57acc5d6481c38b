/*
 * Checks ViewUtils on a FrameLayout placed in an activity built by Robolectric. Adding a view
 * twice must keep a single copy, and views not yet laid out must give no bitmap. Once measure and
 * layout have been run by hand, a rectangle must translate from one child's coordinates into
 * another's.
 */
package com.calrorel.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {

    @Test
    public void viewsAreAddedOnceAndRectsTranslateBetweenViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View a = new View(activity);
        View b = new View(activity);
        FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(40, 40);
        at.leftMargin = 10;
        at.topMargin = 20;
        a.setLayoutParams(at);
        ViewUtils.addViewIfRemoved(a, root);
        // The second add of a finds it already attached and adds nothing, so only a and b are
        // children.
        ViewUtils.addViewIfRemoved(a, root);
        ViewUtils.addViewIfRemoved(b, root);
        assertEquals(2, root.getChildCount());
        // Before measure and layout both views have zero size, and getBitmapFor is expected to
        // return null.
        assertNull(ViewUtils.getBitmapFor(new View[] {a, b}, ViewUtils.HORIZONTAL));
        activity.setContentView(root);
        // Measure and layout are run directly so the children get real positions: a sits at
        // (10,20) from its margins, and b, with no margins, at (0,0).
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 200, 200);

        // A 4x4 rectangle at a's origin is offset by a's position relative to b, (10,20), which
        // gives (10,20,14,24).
        assertEquals(new Rect(10, 20, 14, 24), ViewUtils.translateCoordinates(new Rect(0, 0, 4, 4), a, b));
        // After removeViewIfAdded detaches a, containsView must no longer find it in root.
        ViewUtils.removeViewIfAdded(a, root);
        assertTrue(!ViewUtils.containsView(a, root));
    }
}
