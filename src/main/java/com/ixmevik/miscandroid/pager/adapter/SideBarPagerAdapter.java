/*
 * A PagerAdapter with at most two pages, a side bar and a content view, either of which may be
 * missing. getViews builds the page list fresh on each call with the side bar first. Count,
 * position lookup, instantiation and page widths all derive positions from whichever views are
 * set. Page widths are fractions of the pager width.
 */
package com.ixmevik.miscandroid.pager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SideBarPagerAdapter extends PagerAdapter
{
	private View sideBarView = null;
	private View contentView = null;

	/**
	 * By default the widths sum to 1.8. Anything above 1 means only one pane fits at a time, which
	 * SideBarActivity.isSidebarAndContentVisible checks.
	 */
	private float sideBarWidth = 0.8f;
	private float contentWidth = 1.0f;

	public SideBarPagerAdapter()
	{
		super();
	}

	public SideBarPagerAdapter(float sideBarWidth, float contentWidth)
	{
		super();

		this.sideBarWidth = sideBarWidth;
		this.contentWidth = contentWidth;
	}

	/**
	 * This constructor keeps the default widths.
	 */
	public SideBarPagerAdapter(View sideBarView, View contentView)
	{
		this.sideBarView = sideBarView;
		this.contentView = contentView;
	}

	public void setSideBarView(View sideBarView)
	{
		this.sideBarView = sideBarView;
		// Notifying makes the pager re-query count and positions. For example, content moves from
		// position 0 to 1 once a side bar is set.
		notifyDataSetChanged();
	}

	public View getSideBarView()
	{
		return sideBarView;
	}

	public void setContentView(View contentView)
	{
		this.contentView = contentView;
		notifyDataSetChanged();
	}

	public View getContentView()
	{
		return contentView;
	}

	public List<View> getViews()
	{
		List<View> v = new ArrayList<View>();

		if (sideBarView != null)
		{
			v.add(sideBarView);
		}

		if (contentView != null)
		{
			v.add(contentView);
		}

		return v;
	}

	@Override
	public int getCount()
	{
		return getViews().size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		View v = (View) object;

		container.removeView(v);

		// Destroying a page also forgets the view here, so it drops out of getViews and the count
		// shrinks until a setter supplies it again.
		if (v == sideBarView)
		{
			sideBarView = null;
		}

		if (v == contentView)
		{
			contentView = null;
		}
	}

	@Override
	public int getItemPosition(Object object)
	{
		int p = getViews().indexOf(object);
		if (p == -1)
		{
			// A view no longer in the list reports POSITION_NONE, which makes ViewPager destroy
			// that page.
			p = POSITION_NONE;
		}
		return p;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View v = getViews().get(position);

		// The view itself is the page key, which isViewFromObject matches by identity.
		container.addView(v);

		return v;
	}

	public float getSideBarWidth()
	{
		return sideBarWidth;
	}

	public float getContentWidth()
	{
		return contentWidth;
	}

	@Override
	public float getPageWidth(int position)
	{
		float width = 1.0f;

		List<View> views = getViews();

		// A lone page always fills the pager. With both present, the configured widths apply, for
		// example 0.8 at position 0 and 1.0 at position 1.
		if (views.get(position) == sideBarView)
		{
			if (views.size() == 1)
			{
				width = 1f;
			}
			else
			{
				width = sideBarWidth;
			}
		}
		else if (views.get(position) == contentView)
		{
			if (views.size() == 1)
			{
				width = 1f;
			}
			else
			{
				width = contentWidth;
			}
		}

		return width;
	}

	@Override
	public boolean isViewFromObject(View v, Object o)
	{
		return v == o;
	}
}
