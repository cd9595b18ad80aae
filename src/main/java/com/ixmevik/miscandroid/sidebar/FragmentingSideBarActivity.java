/*
 * A side-bar activity whose content and optional side bar are each a SwipeControllingPager of
 * fragments, with one fragment per item from getFragmentForItem. onCreate builds the content pager
 * and hands it to the superclass as the content page. The side bar pager, its container and its
 * shadow are built on the first addSideBarFragmentForItem call. Each pager blocks its own paging
 * from the outer pager's widths and the side bar state, so only the pane in view pages when the
 * two don't fit together. The overridden setContentView and setSideBarView variants throw Error,
 * so pages come only from items.
 */
package com.ixmevik.miscandroid.sidebar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixmevik.miscandroid.R;
import com.ixmevik.miscandroid.pager.SwipeControllingPager;
import com.ixmevik.miscandroid.pager.adapter.FragmentingPagerAdapter;

public abstract class FragmentingSideBarActivity<ITEMSTYPE> extends SideBarActivity
{
	private FragmentingPagerAdapter<ITEMSTYPE> contentPagerAdapter;
	private SwipeControllingPager contentPager;
	private FragmentingPagerAdapter<ITEMSTYPE> sideBarPagerAdapter;
	private SwipeControllingPager sideBarPager;

	/**
	 * Both pagers call this. A null result makes FragmentingPagerAdapter.add skip the item.
	 */
	public abstract Fragment getFragmentForItem(ITEMSTYPE item);

	public SwipeControllingPager getContentPager()
	{
		return contentPager;
	}

	public FragmentingPagerAdapter<ITEMSTYPE> getContentPagerAdapter()
	{
		return contentPagerAdapter;
	}

	public SwipeControllingPager getSideBarPager()
	{
		return sideBarPager;
	}

	public FragmentingPagerAdapter<ITEMSTYPE> getSideBarPagerAdapter()
	{
		return sideBarPagerAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		contentPagerAdapter = new FragmentingPagerAdapter<ITEMSTYPE>(getSupportFragmentManager())
		{
			@Override
			public Fragment getFragmentForItem(ITEMSTYPE item)
			{
				return FragmentingSideBarActivity.this.getFragmentForItem(item);
			}
		};

		contentPager = new SwipeControllingPager(this)
		{
			@Override
			protected boolean blockSwipe()
			{
				// Paging is blocked only when the panes can't both fit and the side bar is open.
				// For example, 0.8 + 1.0 = 1.8 > 1 with the side bar showing makes this pager
				// ignore touches.
				return FragmentingSideBarActivity.this.getSidebarActivityPagerAdapter().getContentWidth() + FragmentingSideBarActivity.this.getSidebarActivityPagerAdapter().getSideBarWidth() > 1f && isSideBarOpen();
			}
		};

		// FragmentPagerAdapter names its fragments by the container id, so each pager needs its
		// own id for its fragments to be found again.
		contentPager.setId(R.id.content_pager);
		contentPager.setAdapter(contentPagerAdapter);

		FrameLayout frame = new FrameLayout(this);
		frame.addView(contentPager);

		// Calling super bypasses this class's throwing override, and SideBarActivity installs the
		// frame as the outer pager's content page.
		super.setContentView(frame);
	}

	protected void addContentFragmentForItem(ITEMSTYPE item)
	{
		contentPagerAdapter.add(item);

		// Notifying lets the pager pick up the new count.
		contentPagerAdapter.notifyDataSetChanged();
	}

	protected void addSideBarFragmentForItem(ITEMSTYPE item)
	{
		// The side bar pager and its container are built only once, on the first item.
		if (sideBarPagerAdapter == null)
		{
			sideBarPagerAdapter = new FragmentingPagerAdapter<ITEMSTYPE>(getSupportFragmentManager())
			{
				@Override
				public Fragment getFragmentForItem(ITEMSTYPE item)
				{
					return FragmentingSideBarActivity.this.getFragmentForItem(item);
				}
			};

			sideBarPager = new SwipeControllingPager(this)
			{
				@Override
				protected boolean blockSwipe()
				{
					// This mirrors the content pager: paging is blocked when the panes don't fit
					// and the side bar is closed.
					return FragmentingSideBarActivity.this.getSidebarActivityPagerAdapter().getContentWidth() + FragmentingSideBarActivity.this.getSidebarActivityPagerAdapter().getSideBarWidth() > 1f && !isSideBarOpen();
				}
			};

			sideBarPager.setId(R.id.side_pager);
			sideBarPager.setAdapter(sideBarPagerAdapter);

			RelativeLayout sidebarLayout = new RelativeLayout(this);
			sidebarLayout.addView(sideBarPager);

			View shadow = new View(this);
			// The shadow is added after the pager, so it is drawn over it at full size.
			shadow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			shadow.setBackgroundResource(R.drawable.sidebar_shadow);
			sidebarLayout.addView(shadow);

			// Calling super bypasses the throwing override, so SideBarActivity adds this layout as
			// the side bar page and shows the content page.
			super.setSideBarView(sidebarLayout);
		}

		sideBarPagerAdapter.add(item);

		sideBarPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Returning null starts the activity with no side bar page. It is final, so subclasses cannot
	 * supply one.
	 */
	@Override
	protected final View onCreateSideBarView()
	{
		return null;
	}

	@Override
	public void setContentView(int layoutResID)
	{
		throw new Error("FragmentingSideBarActivity.setContentView not allowed.");
	}

	@Override
	public void setContentView(View view)
	{
		throw new Error("FragmentingSideBarActivity.setContentView not allowed.");
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		throw new Error("FragmentingSideBarActivity.setContentView not allowed.");
	}

	@Override
	protected void setSideBarView(int layoutResID)
	{
		throw new Error("FragmentingSideBarActivity.setSideBarView not allowed.");
	}

	@Override
	protected void setSideBarView(View view)
	{
		throw new Error("FragmentingSideBarActivity.setSideBarView not allowed.");
	}
}
