/*
 * Guesses whether the soft keyboard is shown by comparing the height offered to this layout in
 * each measure pass with the display's full height. It tells a listener only when that guess
 * flips. The first measure with a listener set only records the state. The constructor casts the
 * context, so it must be an Activity.
 */
package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class KeyboardDetectingLinearLayout extends LinearLayout {
    /**
     * Null until the first measure with a listener set, so nothing is reported on that pass.
     */
    private Boolean lastValue = null;
    Rect rect = new Rect();
    Activity activity = null;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public KeyboardDetectingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) getContext();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        final int usableHeight;
        // Display height comes from getSize on newer APIs and from the deprecated getHeight before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            usableHeight = size.y;
        } else {
            usableHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        }

        // E.g. 900 px offered on a 1920 px display gives about 0.47, read as keyboard shown; 1700
        // px gives about 0.89, read as hidden.
        float k = (float)proposedheight/usableHeight;

        if (listener != null) {
            // The keyboard is considered shown when the proposed height drops below 75% of the screen
            boolean value = k < 0.75F;
            if (lastValue != null) {
                if (lastValue.booleanValue() != value) {
                    listener.onSoftKeyboardChange(value);
                }
            }
            lastValue = value;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }



    public interface Listener {
        public void onSoftKeyboardChange(boolean value);
    }
}
