/*
 * Exercises SideBarActivity and FragmentingSideBarActivity under Robolectric through two small
 * subclasses: Bar builds its side bar and content from plain views, and Pages builds one fragment
 * per item. The tests drive the activities through public calls, key and back presses, focus
 * changes and synthetic touches sent to the decor view. They then read the pager's scroll, or the
 * page lying under it, to see what is shown. The helpers idle the main looper after each input so
 * that posted page changes and layout have settled before the assertions read state.
 */
package com.ixmevik.miscandroid.sidebar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.pager.SwipeControllingPager;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideBarActivityTest {

    /** A caller's side bar activity: a side bar with a text field, and a content page. */
    public static class Bar extends SideBarActivity {
        /**
         * Focusable field inside the side bar; the first test expects that focusing it opens the
         * side bar.
         */
        EditText sideBarField;
        /**
         * Field in the content page; the first test expects that focusing it closes the side bar.
         */
        EditText contentField;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The content view is supplied only after the base class has run its own onCreate.
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            contentField = new EditText(this);
            content.addView(contentField);
            setContentView(content);
        }

        @Override
        protected View onCreateSideBarView() {
            // A new layout holding sideBarField is built on each call, so the field reference
            // always points at the view that was returned last.
            FrameLayout sideBar = new FrameLayout(this);
            sideBarField = new EditText(this);
            sideBar.addView(sideBarField);
            return sideBar;
        }

        @Override
        protected Set<Integer> getHorizontalScrollableIds() {
            // The single id 42 is what sideBarOpensClosesAndToggles expects to find in
            // SwipeControllingPager's static set after setup. The HashSet copy makes the returned
            // set mutable, unlike the singleton it is built from.
            return new HashSet<>(Collections.singleton(42));
        }
    }

    /** A caller's fragmenting side bar activity: each item is a page showing its text. */
    public static class Pages extends FragmentingSideBarActivity<String> {
        @Override
        public Fragment getFragmentForItem(String item) {
            // A null item yields no fragment. The fragment test adds five items, one of them null,
            // and expects the content adapter to count four.
            if (item == null) return null;
            Page page = new Page();
            Bundle arguments = new Bundle();
            // The item text travels in the arguments bundle under the key "text", which Page reads
            // back in onCreateView.
            arguments.putString("text", item);
            page.setArguments(arguments);
            return page;
        }

        @Override
        protected Set<Integer> getHorizontalScrollableIds() {
            // An empty set, so these activities name no view ids as horizontally scrollable.
            return new HashSet<>();
        }
    }

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getContext());
            // Every Page built by getFragmentForItem carries a "text" argument, so getArguments is
            // not null here.
            text.setText(getArguments().getString("text"));
            return text;
        }
    }

    @Test
    public void sideBarOpensClosesAndToggles() {
        Bar activity = Robolectric.buildActivity(Bar.class).setup().get();
        assertEquals(Collections.singleton(42), SwipeControllingPager.getHorizontalScrollableIDs());
        assertFalse(activity.isSideBarOpen());
        // Scroll offset of the pager while the side bar is closed; it is the reference value for a
        // tap that should close the side bar.
        int closed = activity.getSideBarActivityPager().getScrollX();
        activity.openSideBar(false);
        // After opening, a tap at 90% of the width must bring the pager back to the closed scroll.
        assertEquals(closed, tapAt(activity, 0.9f));
        assertFalse(activity.isSideBarOpen());
        activity.openSideBar(false);
        assertTrue(activity.isSideBarOpen());
        activity.onBackPressed();
        assertFalse(activity.isSideBarOpen());
        activity.toggleSideBar();
        assertTrue(activity.isSideBarOpen());
        // The menu key toggles as well, and onKeyUp returns true to report it handled; here it
        // closes the side bar that toggleSideBar opened.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.isSideBarOpen());

        activity.sideBarField.requestFocus();
        assertTrue(activity.isSideBarOpen());
        activity.contentField.requestFocus();
        assertFalse(activity.isSideBarOpen());

        // With page widths 0.5 and 0.7, a later tap at 10% of the width must open the side bar and
        // reach the same scroll that openSideBar reached.
        activity.setPageWidths(0.5f, 0.7f);
        activity.openSideBar(false);
        // Idling lets the open settle before its scroll offset is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        int open = activity.getSideBarActivityPager().getScrollX();
        activity.closeSideBar(false);
        assertEquals(open, tapAt(activity, 0.1f));
        assertTrue(activity.isSideBarOpen());

        // With widths 0.3 and 0.7 the test expects both pages on screen at once, the side bar to
        // count as closed, and the adapter still to hold two pages.
        activity.setPageWidths(0.3f, 0.7f);
        assertTrue(activity.isSidebarAndContentVisible());
        assertFalse(activity.isSideBarOpen());
        assertEquals(2, activity.getSideBarActivityPager().getAdapter().getCount());
    }

    /** Taps the window at a fraction of its width, lets a page change run, and gives the pager's scroll. */
    private static int tapAt(SideBarActivity activity, float fraction) {
        View window = activity.getWindow().getDecorView();
        // The tap lands at 80% of the window height and at the given fraction of its width. For
        // example, 0.9 on a 480 pixel wide window gives x = 432.
        float x = window.getWidth() * fraction, y = window.getHeight() * 0.8f;
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, at the same point, so it is a short tap
        // with no movement.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets any scroll started by the tap run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing the window once lets views that advance their scroll during drawing apply it
        // before getScrollX is read.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return activity.getSideBarActivityPager().getScrollX();
    }

    private static boolean takesSwipe(SwipeControllingPager pager) {
        long now = SystemClock.uptimeMillis();
        // Sends a single down event at (1, 1); the return value of onTouchEvent tells whether the
        // pager would take a swipe starting there.
        return pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void fragmentPagesAreAddedRemovedAndCleaned() {
        Pages activity = Robolectric.buildActivity(Pages.class).setup().get();
        activity.addContentFragmentForItem("first");
        activity.addContentFragmentForItem(null);
        activity.addContentFragmentForItem("second");
        activity.addContentFragmentForItem("third");
        activity.addContentFragmentForItem("fourth");
        activity.addSideBarFragmentForItem("menu");
        assertEquals(4, activity.getContentPagerAdapter().getCount());
        assertEquals("second", activity.getContentPagerAdapter().items.get(1));
        assertEquals(1, activity.getSideBarPagerAdapter().getCount());

        assertEquals("second", shownPage(activity, 1));
        // remove alone does not refresh the pager. notifyDataSetChanged must follow before
        // position 1 shows "third".
        activity.getContentPagerAdapter().remove(1);
        activity.getContentPagerAdapter().notifyDataSetChanged();
        assertEquals("third", shownPage(activity, 1));
        assertEquals("fourth", shownPage(activity, 2));
        // Page 0 is put on screen before it is removed, so the test covers removing a page that is
        // being shown.
        shownPage(activity, 0);
        activity.getContentPagerAdapter().remove(0);
        activity.getContentPagerAdapter().notifyDataSetChanged();
        assertEquals("third", activity.getContentPagerAdapter().items.get(0));
        assertEquals("fourth", shownPage(activity, 1));
        // The new item is appended after the two remaining items, so it lands at position 2.
        activity.addContentFragmentForItem("fifth");
        assertEquals("fifth", shownPage(activity, 2));
        assertEquals("third", shownPage(activity, 0));
        activity.getContentPagerAdapter().clean();
        assertEquals(0, activity.getContentPagerAdapter().getCount());
        // On this activity, setContentView is expected to throw an Error.
        try {
            activity.setContentView(new View(activity));
            fail();
        } catch (Error expected) {
        }
    }

    /** Shows the content page at the position and gives the text of the page that the window shows. */
    private static String shownPage(Pages activity, int position) {
        SwipeControllingPager pager = activity.getContentPager();
        // The position is set without smooth scrolling, and idling afterwards lets the pager lay
        // out its pages before they are inspected.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The shown page is the child whose left edge equals the pager's scroll and that is
            // visible; children at other offsets are skipped. Returns null if no child matches.
            if (page.getLeft() == pager.getScrollX() && page.isShown()) return ((TextView) page).getText().toString();
        }
        return null;
    }

    @Test
    public void overlappingPagersSwipeOnlyOnTheVisibleSide() {
        Pages activity = Robolectric.buildActivity(Pages.class).setup().get();
        activity.addContentFragmentForItem("content");
        activity.addSideBarFragmentForItem("menu");
        // With the side bar closed only the content pager accepts the down event; once the side
        // bar is open the roles swap.
        assertTrue(takesSwipe(activity.getContentPager()));
        assertFalse(takesSwipe(activity.getSideBarPager()));
        activity.openSideBar(false);
        assertFalse(takesSwipe(activity.getContentPager()));
        assertTrue(takesSwipe(activity.getSideBarPager()));
    }
}
