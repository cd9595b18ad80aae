/*
 * A relative layout whose measured height is clamped between a minimum and a maximum. The limits
 * come from constructor arguments or the styleable maxHeight and minHeight attributes. onMeasure
 * measures normally, then measures again with an exact height only when the result falls outside
 * the range.
 */
package com.ixmevik.miscandroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MinMaxHeightRelativeLayout extends RelativeLayout {

    /**
     * These defaults leave the height unbounded when no limit is given.
     */
    private int mMaxHeight = Integer.MAX_VALUE;
    private int minHeight = 0;

    public MinMaxHeightRelativeLayout(Context context) {
        super(context);
    }

    public MinMaxHeightRelativeLayout(Context context, int minHeight, int maxHeight) {
        super(context);
        this.minHeight = minHeight;
        this.mMaxHeight = maxHeight;
    }

    public MinMaxHeightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MinMaxHeightRelativeLayout);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.MinMaxHeightRelativeLayout_maxHeight, mMaxHeight);
        minHeight = a.getDimensionPixelSize(R.styleable.MinMaxHeightRelativeLayout_minHeight, minHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = getMeasuredHeight();
        int height = measuredHeight;
        if (height > mMaxHeight) height = mMaxHeight;
        // The minimum is applied last, so it wins over the maximum: min 200, max 100 and a
        // measured 150 give 100, then 200.
        if (height < minHeight) height = minHeight;
        // The second pass lets children lay out in the clamped height, e.g. a measured 500 with
        // max 300 becomes an exact 300 pass.
        if (height != measuredHeight)
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The new limit applies on the next measure pass, which requestLayout schedules.
     */
    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        invalidate();
        requestLayout();
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
        invalidate();
        requestLayout();
    }

    /**
     * Calls to setMinimumHeight update this clamp's minimum instead of View's own minimum.
     */
    @Override
    public void setMinimumHeight(int minHeight) {
        setMinHeight(minHeight);
    }
}
