/*
 * Robolectric tests of three layouts. The square layouts copy one side onto the other. A
 * RelativeLayout clamps its child-driven height between the min and max set in XML. A LinearLayout
 * reports the soft keyboard from changes in its height. Most cases call measure directly with
 * MeasureSpecs. The height-square case runs in the activity's window, where a parent LinearLayout
 * sets its height.
 */
package com.ixmevik.miscandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * JUnit builds a new test object for each test, so each test gets a fresh, set-up activity as
     * its Context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * The child's width is fixed at 10, so only its height drives a wrap-content parent.
     */
    private View child(int height) {
        View child = new View(activity);
        child.setLayoutParams(new ViewGroup.LayoutParams(10, height));
        return child;
    }

    @Test
    public void squareLayoutsTakeOneSideForBoth() {
        WidthSquareFrameLayout widthSquare = new WidthSquareFrameLayout(activity);
        // Both sides are exact, yet the height comes out as 100: WidthSquareFrameLayout replaces
        // the exact 300 with its width.
        widthSquare.measure(exactly(100), exactly(300));
        assertEquals(100, widthSquare.getMeasuredHeight());

        LinearLayout root = new LinearLayout(activity);
        HeightSquareFrameLayout heightSquare = new HeightSquareFrameLayout(activity);
        // The parent fixes the height at 80 and lets the width match the parent, so a width of 80
        // shows the side was taken from the height.
        root.addView(heightSquare, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80));
        activity.setContentView(root);
        // In a window the layouts settle once the layout is square
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Pending tasks run one at a time, at most 100. A layout that keeps requesting layout then
        // fails the isIdle check instead of looping forever.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue(looper.isIdle());
        assertEquals(80, heightSquare.getWidth());
        assertEquals(80, heightSquare.getHeight());
    }

    @Test
    public void minMaxHeightFromXmlClampsTheHeight() {
        MinMaxHeightRelativeLayout layout = new MinMaxHeightRelativeLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maxHeight, "100px").addAttribute(R.attr.minHeight, "40px").build());
        View child = child(300);
        layout.addView(child);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // A 300-pixel child under an unspecified height is cut to the maximum of 100.
        layout.measure(exactly(200), unspecified);
        assertEquals(100, layout.getMeasuredHeight());
        child.getLayoutParams().height = 10;
        // A 10-pixel child is raised to the minimum of 40.
        layout.measure(exactly(200), unspecified);
        assertEquals(40, layout.getMeasuredHeight());
        // setMinimumHeight(0) removes that floor and the child's 10 stands, so the XML minHeight
        // acts as the view's minimum height.
        layout.setMinimumHeight(0);
        layout.measure(exactly(200), unspecified);
        assertEquals(10, layout.getMeasuredHeight());
    }

    @Test
    public void keyboardIsReportedWhenTheHeightShrinks() {
        KeyboardDetectingLinearLayout layout = new KeyboardDetectingLinearLayout(activity, null);
        final List<Boolean> changes = new ArrayList<>();
        layout.setListener(new KeyboardDetectingLinearLayout.Listener() {
            @Override
            public void onSoftKeyboardChange(boolean value) {
                changes.add(value);
            }
        });
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        // The heights run full display, half, a third, then nine tenths. Only two reports come:
        // true on the first drop to half, and false on the return near full size. The first
        // measure and the further drop to a third report nothing.
        layout.measure(exactly(100), exactly(display.y));
        layout.measure(exactly(100), exactly(display.y / 2));
        layout.measure(exactly(100), exactly(display.y / 3));
        layout.measure(exactly(100), exactly(display.y * 9 / 10));
        assertEquals(Arrays.asList(true, false), changes);
    }
}
