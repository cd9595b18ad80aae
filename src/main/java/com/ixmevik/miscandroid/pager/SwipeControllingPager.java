/*
 * A ViewPager whose paging a subclass can switch off through blockSwipe. Touches that start inside
 * registered horizontally scrolling views are left to those views. The id set is static and shared
 * by every instance, and SideBarActivity replaces it on each resume.
 */
package com.ixmevik.miscandroid.pager;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public abstract class SwipeControllingPager extends ViewPager
{
	/**
	 * Replacing the set through setHorizontalScrollableIDs drops any ids added earlier with
	 * addHorizontalScrollableId.
	 */
	private static Set<Integer> horizontalScrollableIDs = new HashSet<Integer>();

	public SwipeControllingPager(Context context)
	{
		super(context, null);
	}

	public SwipeControllingPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public static Set<Integer> getHorizontalScrollableIDs()
	{
		return horizontalScrollableIDs;
	}

	public static void setHorizontalScrollableIDs(Set<Integer> horizontalScrollableIDs)
	{
		SwipeControllingPager.horizontalScrollableIDs = horizontalScrollableIDs;
	}

	public static void addHorizontalScrollableId(int id)
	{
		horizontalScrollableIDs.add(id);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (blockSwipe())
		{
			// Returning false from both interception and touch handling leaves every event to the
			// children, so the pager never pages.
			return false;
		}

		for (int id : horizontalScrollableIDs)
		{
			View scroll = findViewById(id);

			if (scroll != null && isInView(scroll, event))
			{
				// This sets the disallow-intercept flag on this pager and its ancestors, so later
				// events of the gesture stay with the child. The current event still goes through
				// super below.
				requestDisallowInterceptTouchEvent(true);
			}
		}

		return super.onInterceptTouchEvent(event);
	}

	public boolean isInView(View view, MotionEvent event)
	{
		boolean visible = false;

		// A null view never contains the touch.
		if (view != null)
		{
			// Above API 10, the drawing rect is shifted to the view's screen position. Older
			// levels use the global visible rect. Both are compared with the event's raw screen
			// coordinates.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				Rect outRect = new Rect();
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				view.getDrawingRect(outRect);
				outRect.offset(location[0], location[1]);
				visible = outRect.contains((int) event.getRawX(), (int) event.getRawY());
			}
			else
			{
				Rect rect = new Rect();
				view.getGlobalVisibleRect(rect);
				visible = rect.contains((int) event.getRawX(), (int) event.getRawY());
			}
		}

		return visible;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (blockSwipe())
		{
			return false;
		}

		return super.onTouchEvent(event);
	}

	protected abstract boolean blockSwipe();

	public int getItem(int offset)
	{
		// The index is offset from the current page and is not clamped: for example, current 2
		// with offset -1 gives 1.
		return getCurrentItem() + offset;
	}
}
