/*
 * Page transformer that turns each page about the vertical axis in proportion to its offset, up to
 * maxAngle degrees one page away. Pages further out are hidden, and below Honeycomb it does
 * nothing.
 */
package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class WheelPageTransformer implements ViewPager.PageTransformer {
    private float maxAngle = 30;

    public WheelPageTransformer() {

    }

    public WheelPageTransformer(float maxAngle) {
        this.maxAngle = maxAngle;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void transformPage(View view, float position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (position < -1) {
                view.setAlpha(0);
            } else if (position > 1) {
                view.setAlpha(0);
            } else {
                // Alpha is reset because the same view may have been hidden at an earlier
                // position.
                view.setAlpha(1);

                // Rotate the page around its inner vertical edge
                view.setPivotY(view.getHeight() / 2.0f);
                // Left pages pivot on their right edge, right pages on their left, e.g. position
                // -0.5 with the default 30 gives rotationY -15.
                if (position < 0) {
                    // Left View
                    view.setPivotX(view.getWidth());
                } else {
                    view.setPivotX(0);
                }
                view.setRotationY(maxAngle * position);
            }
        }
    }
}
