/*
 * Makes a frame layout square by its height. After each measure pass it waits for the next global
 * layout, then sets its layout params' width and height to the height it was laid out with.
 * setLayoutParams then triggers another measure and layout, and the early return once both params
 * equal the height ends that cycle.
 */
package com.ixmevik.miscandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class HeightSquareFrameLayout extends FrameLayout {
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A new listener is registered on every measure pass, and each one removes itself when it
        // first runs.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing itself first means this listener runs once; the setLayoutParams
                    // call below starts a new layout, but only when the size changes, so the
                    // layouts end.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    // Older name of the same removal, used below Jelly Bean.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The params are changed in place and passed back as fixed pixel sizes, e.g. a
                // view laid out 120 px tall gets width 120 and height 120, replacing any
                // match_parent or wrap_content.
                ViewGroup.LayoutParams lp = HeightSquareFrameLayout.this.getLayoutParams();
                int height = getHeight();
                if (lp.height == height && lp.width == height) return;
                lp.height = height;
                lp.width = height;
                HeightSquareFrameLayout.this.setLayoutParams(lp);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HeightSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public HeightSquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HeightSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightSquareFrameLayout(Context context) {
        super(context);
    }
}
