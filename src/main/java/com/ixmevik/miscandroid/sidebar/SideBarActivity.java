/*
 * An activity that shows a side bar and a content view as the two pages of one
 * SwipeControlViewPager, backed by a SideBarPagerAdapter. onCreate builds the pager, asks the
 * subclass for the side bar and installs the pager as the window content. After that,
 * setContentView and setSideBarView feed pages into the adapter instead of replacing the window.
 * Opening shows page 0 and closing shows page 1. Touches on the hidden pane, focus moves, Back and
 * the Menu key all switch panes. setPageWidths swaps in a new adapter, and
 * getSidebarActivityPagerAdapter returns that one afterwards.
 */
package com.ixmevik.miscandroid.sidebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixmevik.miscandroid.R;
import com.ixmevik.miscandroid.pager.SwipeControlViewPager;
import com.ixmevik.miscandroid.pager.SwipeControllingPager;
import com.ixmevik.miscandroid.pager.adapter.SideBarPagerAdapter;

import java.util.Set;

public abstract class SideBarActivity extends AppCompatActivity
{
	private SideBarPagerAdapter pagerAdapter;
	private SwipeControlViewPager pager;

	protected abstract View onCreateSideBarView();

	protected abstract Set<Integer> getHorizontalScrollableIds();

	public SwipeControlViewPager getSideBarActivityPager()
	{
		return pager;
	}

	public SideBarPagerAdapter getSidebarActivityPagerAdapter()
	{
		return pagerAdapter;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		pager = new SwipeControlViewPager(this)
		{
			// Set while a touch has switched pages, so ViewPager does not stop the page change.
			private boolean switching;

			@Override
			public boolean onInterceptTouchEvent(MotionEvent event)
			{
				boolean handled;
				// The flag is cleared on each intercept call. Once intercept returns true, the
				// rest of the gesture goes straight to onTouchEvent, so the value holds until the
				// next gesture starts.
				switching = false;
				// When both panes fit side by side, plain ViewPager handling applies.
				if (isSidebarAndContentVisible())
				{
					handled = super.onInterceptTouchEvent(event);
				}
				else if (isSideBarOpen())
				{
					// A touch on the content while the side bar covers it closes the side bar and
					// takes the whole gesture.
					if (pager.isInView(pagerAdapter.getContentView(), event))
					{
						closeSideBar(true);
						handled = switching = true;
					}
					else
					{
						handled = super.onInterceptTouchEvent(event);
					}
				}
				else
				{
					// With the side bar closed, a touch on its visible edge opens it the same way.
					if (pager.isInView(pagerAdapter.getSideBarView(), event))
					{
						openSideBar(true);
						handled = switching = true;
					}
					else
					{
						handled = super.onInterceptTouchEvent(event);
					}
				}

				return handled;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				// While switching, events are consumed here instead of reaching ViewPager's drag
				// handling.
				return switching || super.onTouchEvent(event);
			}
		};

		pager.setId(R.id.sidebaractivity_pager);
		pager.setBlockSwipe(false);

		pagerAdapter = new SideBarPagerAdapter();
		// onCreateSideBarView may return null, as FragmentingSideBarActivity does, which leaves no
		// side bar page.
		pagerAdapter.setSideBarView(onCreateSideBarView());

		pager.setAdapter(pagerAdapter);

		pager.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener()
		{
			@Override
			public void onGlobalFocusChanged(View oldFocus, View newFocus)
			{
				if (newFocus != null)
				{
					// The walk climbs from the focused view's parent until it meets either pane or
					// runs out of parents. Focus inside the content closes the side bar, and focus
					// inside the side bar opens it.
					ViewParent parent = newFocus.getParent();
					do
					{
						if (parent == null)
						{
							break;
						}

						if (parent == pagerAdapter.getContentView())
						{
							closeSideBar(true);
							break;
						}
						else if (parent == pagerAdapter.getSideBarView())
						{
							openSideBar(true);
							break;
						}

						parent = parent.getParent();
					} while (true);
				}
			}
		});

		FrameLayout frame = new FrameLayout(this);
		frame.addView(pager);

		super.setContentView(frame);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Each resume replaces the static id set shared by all SwipeControllingPagers, so the
		// resumed activity's ids apply.
		SwipeControllingPager.setHorizontalScrollableIDs(getHorizontalScrollableIds());
	}

	@Override
	public void setContentView(int layoutResID)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a null root drops the layout parameters of the XML root view.
		View v = inflater.inflate(layoutResID, null);

		setContentView(v);
	}

	@Override
	public void setContentView(View view)
	{
		pagerAdapter.setContentView(view);

		// This shows the content page, which is at index 1 when a side bar exists and at 0
		// otherwise.
		pager.setCurrentItem(pagerAdapter.getViews().indexOf(view));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		// The params are ignored, and the view only becomes the content page.
		setContentView(view);
	}

	protected void setSideBarView(int layoutResID)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(layoutResID, null);

		setSideBarView(v);
	}

	protected void setSideBarView(View view)
	{
		pagerAdapter.setSideBarView(view);

		// With both pages present, the pager jumps to content, so setting a side bar leaves it
		// closed.
		if (pagerAdapter.getCount() >= 2)
		{
			pager.setCurrentItem(pagerAdapter.getViews().indexOf(pagerAdapter.getContentView()));
		}

		if (pagerAdapter.getCount() == 1)
		{
			pager.setBlockSwipe(true);
		}
		else
		{
			pager.setBlockSwipe(false);
		}
	}

	public boolean isSidebarAndContentVisible()
	{
		// The panes fit together when their widths sum to at most 1. For example, 0.3 + 0.7 fits,
		// and the defaults 0.8 + 1.0 do not.
		return pagerAdapter.getContentWidth() + pagerAdapter.getSideBarWidth() <= 1f;
	}

	public boolean isSideBarOpen()
	{
		// This is never true when both panes are visible. Otherwise it compares the current page's
		// view with the side bar by identity.
		return !isSidebarAndContentVisible() && pagerAdapter.getViews().get(pager.getCurrentItem()) == pagerAdapter.getSideBarView();
	}

	protected void openSideBar()
	{
		openSideBar(true);
	}

	public void openSideBar(boolean animate)
	{
		// Opening needs both pages, because the side bar is always position 0 when present and
		// content is position 1.
		if (pagerAdapter.getCount() > 1)
		{
			pager.setCurrentItem(0, animate);
		}
	}

	protected void closeSideBar()
	{
		closeSideBar(true);
	}

	public void closeSideBar(boolean animate)
	{
		if (pagerAdapter.getCount() > 1)
		{
			pager.setCurrentItem(1, animate);
		}
	}

	public void toggleSideBar()
	{
		if (pagerAdapter.getCount() > 1)
		{
			if (isSideBarOpen())
			{
				closeSideBar();
			}
			else
			{
				openSideBar();
			}
		}
	}

	protected void setPageWidths(float sidebarWeight, float contentWeight)
	{
		// Widths are fixed when an adapter is built, so new widths need a new adapter. It carries
		// over both views, and the old page index is restored without animation.
		SideBarPagerAdapter newAdapter = new SideBarPagerAdapter(sidebarWeight, contentWeight);
		newAdapter.setContentView(pagerAdapter.getContentView());
		newAdapter.setSideBarView(pagerAdapter.getSideBarView());
		newAdapter.notifyDataSetChanged();

		int position = pager.getCurrentItem();

		// The page views are detached first so the new adapter can add them back. setAdapter then
		// tears down the old adapter's pages, which only clears that adapter's own references.
		pager.removeAllViews();
		// Fresh MATCH_PARENT params replace those left over from the previous layout.
		newAdapter.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		newAdapter.getSideBarView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pager.setAdapter(newAdapter);

		pagerAdapter = newAdapter;

		pager.setCurrentItem(position, false);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open side bar and only otherwise takes the default action.
		if (isSideBarOpen())
		{
			closeSideBar();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The Menu key toggles only when a side bar exists. Every other key falls through to
		// super.
		if (pagerAdapter.getSideBarView() != null)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_MENU:
					toggleSideBar();
					return true;

				default:
					break;
			}
		}

		return super.onKeyUp(keyCode, event);
	}
}
