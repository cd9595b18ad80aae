/*
 * Robolectric tests of the pager package and the page transformers. SwipeControlViewPager is
 * checked for blocking swipes and for holding the gesture from its parents when a touch lands in a
 * registered horizontal scroller. HeightWrappingViewPager is measured against its pages with min
 * and max limits. SwipeBackPageListener's reports are counted, and three transformers are applied
 * at sample positions. Views is a small adapter that places fixed views into the pager.
 */
package com.ixmevik.miscandroid.pager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixmevik.miscandroid.AlphaPageTransformer;
import com.ixmevik.miscandroid.WheelPageTransformer;
import com.ixmevik.miscandroid.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A caller's adapter of fixed views. */
    private static class Views extends PagerAdapter {
        final List<View> views;

        Views(View... views) {
            this.views = Arrays.asList(views);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    private static MotionEvent down(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    private View page(int height) {
        View view = new View(context);
        view.setMinimumHeight(height);
        return view;
    }

    @Test
    public void swipesAreBlockedOnRequest() {
        SwipeControlViewPager pager = new SwipeControlViewPager(context);
        pager.setAdapter(new Views(page(10), page(10), page(10)));
        pager.setCurrentItem(1);
        // getItem takes an offset from the current page 1: -1 gives 0 and 1 gives 2.
        assertEquals(0, pager.getItem(-1));
        assertEquals(2, pager.getItem(1));
        // Unblocked, a down event is consumed. Blocked, both the touch and the intercept path
        // return false.
        assertTrue(pager.onTouchEvent(down(5, 5)));
        pager.setBlockSwipe(true);
        assertFalse(pager.onTouchEvent(down(5, 5)));
        assertFalse(pager.onInterceptTouchEvent(down(5, 5)));
    }

    @Test
    public void touchInARegisteredScrollerKeepsTheGestureFromParents() {
        final List<Boolean> disallowed = new ArrayList<>();
        // The parent records each requestDisallowInterceptTouchEvent call instead of acting on it.
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed.add(disallow);
            }
        };
        SwipeControlViewPager pager = new SwipeControlViewPager(context);
        View scroller = page(10);
        scroller.setId(7);
        pager.setAdapter(new Views(scroller));
        parent.addView(pager);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        // Running the main looper lays the views out, so the scroller has a real screen location.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        scroller.getLocationOnScreen(at);
        SwipeControllingPager.addHorizontalScrollableId(7);

        // The check compares with the scroller's screen bounds: 5 px below its top is inside, 5 px
        // above is outside, and a null view is never inside.
        assertTrue(pager.isInView(scroller, down(at[0] + 5, at[1] + 5)));
        assertFalse(pager.isInView(scroller, down(at[0] + 5, at[1] - 5)));
        assertFalse(pager.isInView(null, down(at[0] + 5, at[1] + 5)));
        // A touch outside the scroller leaves the parent alone. One inside asks the parent once,
        // with true, not to intercept.
        pager.onInterceptTouchEvent(down(at[0] + 5, at[1] - 5));
        assertTrue(disallowed.isEmpty());
        pager.onInterceptTouchEvent(down(at[0] + 5, at[1] + 5));
        assertEquals(Arrays.asList(true), disallowed);
    }

    @Test
    public void heightWrapsTheTallestPageWithinMinAndMax() {
        HeightWrappingViewPager pager = new HeightWrappingViewPager(context);
        int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        pager.measure(width, unspecified);
        // With no adapter there are no pages, so the height is 0.
        assertEquals(0, pager.getMeasuredHeight());
        // An ordinary adapter: each page is made anew in its container
        pager.setAdapter(new Views(page(50), page(120)) {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = page(views.get(position).getMinimumHeight());
                container.addView(page);
                return page;
            }
        });
        pager.measure(width, unspecified);
        // The taller page, 120, sets the height over the 50-pixel page.
        assertEquals(120, pager.getMeasuredHeight());
        pager.setMaxHeight(100);
        pager.measure(width, unspecified);
        // A maximum of 100 cuts the 120.
        assertEquals(100, pager.getMeasuredHeight());
        pager.setMinHeight(150);
        pager.measure(width, unspecified);
        // A minimum of 150, above the maximum of 100, wins and gives 150.
        assertEquals(150, pager.getMeasuredHeight());
        pager.measure(width, View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        // An exact height of 30 overrides both limits.
        assertEquals(30, pager.getMeasuredHeight());
    }

    @Test
    public void swipingBackIsReportedOnce() {
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new Views(page(1), page(1), page(1), page(1), page(1)));
        // The one-element array lets the anonymous listener change the count.
        final int[] calls = {0};
        SwipeBackPageListener listener = new SwipeBackPageListener(pager) {
            @Override
            protected void onSwipedBack() {
                calls[0]++;
            }
        };
        // Moving back from 4 to 3 reports nothing at first. The report comes on the next idle
        // state, and a second idle does not repeat it. A later selection of 2 while idle reports
        // at once.
        listener.onPageSelected(4);
        listener.onPageSelected(3);
        assertEquals(0, calls[0]);
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(1, calls[0]);
        listener.onPageSelected(2);
        assertEquals(2, calls[0]);
    }

    @Test
    public void transformersFadeTurnAndShrinkPages() {
        View view = page(1);
        // The 1000 × 800 layout gives the transformers a width and height for pivots and
        // translations.
        view.layout(0, 0, 1000, 800);
        // Alpha gives 0.5 at -0.5, 0.1 at 0.95, and 0 once the page is more than one width away.
        new AlphaPageTransformer().transformPage(view, -0.5f);
        assertEquals(0.5f, view.getAlpha(), 0.001);
        new AlphaPageTransformer().transformPage(view, 0.95f);
        assertEquals(0.1f, view.getAlpha(), 0.001);
        new AlphaPageTransformer().transformPage(view, 1.5f);
        assertEquals(0f, view.getAlpha(), 0);

        // On the left side, Wheel turns the page -15° about its right edge, 1000. On the right
        // side the pivot moves to the left edge, 0. Past -1 the page is hidden.
        new WheelPageTransformer().transformPage(view, -0.5f);
        assertEquals(1f, view.getAlpha(), 0);
        assertEquals(-15f, view.getRotationY(), 0.001);
        assertEquals(1000f, view.getPivotX(), 0);
        new WheelPageTransformer().transformPage(view, 0.5f);
        assertEquals(0f, view.getPivotX(), 0);
        new WheelPageTransformer().transformPage(view, -1.5f);
        assertEquals(0f, view.getAlpha(), 0);

        // ZoomOut at -0.5 scales to 0.5, shifts 150 px and fades to 0.5. At 0.9 it scales to 0.15,
        // and its shift is built from the width and height with the factor 0.85.
        new ZoomOutPageTransformer().transformPage(view, -0.5f);
        assertEquals(0.5f, view.getScaleX(), 0.001);
        assertEquals(150f, view.getTranslationX(), 0.001);
        assertEquals(0.5f, view.getAlpha(), 0.001);
        new ZoomOutPageTransformer().transformPage(view, 0.9f);
        assertEquals(0.15f, view.getScaleY(), 0.001);
        assertEquals(-(1000 * 0.85f / 2) + 800 * 0.85f / 4, view.getTranslationX(), 0.01);
    }
}
