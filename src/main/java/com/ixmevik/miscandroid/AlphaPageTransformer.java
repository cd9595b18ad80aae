package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades ViewPager pages by their offset from the centre page; pages more than one page away are
 * fully transparent.
 */
public class AlphaPageTransformer implements ViewPager.PageTransformer {
    private float MIN_ALPHA = 0.1f;

    public AlphaPageTransformer() {

    }

    public AlphaPageTransformer(float minAlpha) {
        MIN_ALPHA = minAlpha;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void transformPage(View view, float position) {
        // setAlpha needs API 11, so on older versions pages are left as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Fade the page with its distance from the center, down to MIN_ALPHA

                float alphaFactor = Math.max(MIN_ALPHA, 1 - Math.abs(position));

                // Example: position -0.5 gives alpha 0.5, while ±0.95 is clamped up to MIN_ALPHA
                // (0.1 by default).
                view.setAlpha(alphaFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
