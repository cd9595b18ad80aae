/*
 * Keeps a flag that the SwipeControllingPager base reads through blockSwipe(). PagerTest shows
 * that once the flag is set, touch and intercept events return false and swipes stop.
 */
package com.ixmevik.miscandroid.pager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A SwipeControllingPager whose swiping is blocked or allowed by setBlockSwipe.
 */
public class SwipeControlViewPager extends SwipeControllingPager
{
	private boolean blockSwipe = false;

	public SwipeControlViewPager(Context context)
	{
		super(context);
	}

	public SwipeControlViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setBlockSwipe(boolean blockSwipe)
	{
		this.blockSwipe = blockSwipe;
	}

	@Override
	protected boolean blockSwipe()
	{
		return blockSwipe;
	}
}
