/*
 * Frame layout kept square by its width: onMeasure passes the width spec as the height spec too,
 * so both sides are measured under the same constraint. The constructors only forward to
 * FrameLayout.
 */
package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WidthSquareFrameLayout extends FrameLayout {
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the width spec for both dimensions to keep the view square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * FrameLayout has this four-argument constructor only from Lollipop, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WidthSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WidthSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WidthSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidthSquareFrameLayout(Context context) {
        super(context);
    }
}
