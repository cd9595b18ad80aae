/*
 * Reports through onSwipedBack when a ViewPager moves back from its last page. Selecting the
 * second-to-last page defers the callback until scrolling goes idle, and selecting an earlier page
 * calls it at once.
 */
package com.ixmevik.miscandroid.pager;

import android.support.v4.view.ViewPager;

public abstract class SwipeBackPageListener implements ViewPager.OnPageChangeListener
{
	boolean swipedBack = false;
	private ViewPager pager;

	public SwipeBackPageListener(ViewPager pager)
	{
		this.pager = pager;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// With 5 pages, position 3 is deferred, position 2 calls at once, and position 4 does
		// nothing.
		if (pager.getAdapter().getCount() - position == 2)
		{
			swipedBack = true;
		}
		else if (pager.getAdapter().getCount() - position > 2)
		{
			onSwipedBack();
		}
	}

	protected abstract void onSwipedBack();

	@Override
	public void onPageScrollStateChanged(int state)
	{
		if (state == ViewPager.SCROLL_STATE_IDLE && swipedBack)
		{
			onSwipedBack();
			swipedBack = false;
		}
	}
}
