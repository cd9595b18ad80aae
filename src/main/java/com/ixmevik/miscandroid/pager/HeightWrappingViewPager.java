/*
 * A ViewPager that sizes itself to its tallest page when its parent leaves the height unspecified,
 * keeping the result between optional minimum and maximum heights. onMeasure first measures
 * normally. It then instantiates each adapter page in a throwaway container, measures it and
 * destroys it. Finally it measures again with the chosen height as an exact size.
 */
package com.ixmevik.miscandroid.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HeightWrappingViewPager extends SwipeControlViewPager
{
	private int maxHeight = -1;
	private int minHeight = 0;

	public HeightWrappingViewPager(Context context)
	{
		super(context);

		setOffscreenPageLimit(0);
	}

	public HeightWrappingViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setOffscreenPageLimit(0);
	}

	public void setMaxHeight(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}

	public void setMinHeight(int minHeight)
	{
		this.minHeight = minHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only an UNSPECIFIED height, as inside a ScrollView, triggers wrapping. With EXACTLY or
		// AT_MOST, the first measurement stands.
		boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;

		if (wrapHeight)
		{
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			// Pages are measured at the pager's own width, so their height matches how they will
			// be laid out.
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

			if (getAdapter() != null && getAdapter().getCount() > 0)
			{
				// Each page is made in a container of its own and destroyed once measured.
				ViewGroup container = new FrameLayout(getContext());
				for (int i = 0; i < getAdapter().getCount(); i++)
				{
					View item = (View) getAdapter().instantiateItem(container, i);
					item.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
					// For example, a first measured height of 0 and pages of 120, 300 and 200
					// pixels give 300.
					height = Math.max(height, item.getMeasuredHeight());
					getAdapter().destroyItem(container, i, item);
				}
			}

			// A negative maximum means no upper limit
			if (maxHeight >= 0 && height > maxHeight)
			{
				height = maxHeight;
			}

			// The minimum is applied after the maximum, so it wins when they conflict: min 400 and
			// max 250 give 400.
			if (height < minHeight)
			{
				height = minHeight;
			}

			// The second pass with an EXACTLY height makes the pager and its pages take the
			// computed size.
			super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}
}
