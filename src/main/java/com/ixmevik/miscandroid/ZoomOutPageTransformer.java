package com.ixmevik.miscandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they move off centre; pages more than one page away are fully
 * transparent.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private float MIN_SCALE = 0.15f;
    private float MIN_ALPHA = 0.1f;

    public ZoomOutPageTransformer() {

    }

    public ZoomOutPageTransformer(float minScale, float minAlpha) {
        MIN_ALPHA = minAlpha;
        MIN_SCALE = minScale;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void transformPage(View view, float position) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well

                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The margins are the space freed on each side by scaling, and translating by them
                // pulls the shrunken page back toward the centre.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // Example: a 1000×800 page at position -0.5 gets scale 0.5, horzMargin 250 and
                    // vertMargin 200, so translationX = 250 - 100 = 150.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // The scale never drops below MIN_SCALE, 0.15 by default.
                view.setScaleY(scaleFactor);

                // Fade the page linearly with its distance from the center, down to MIN_ALPHA
                float alphaFactor = Math.max(MIN_ALPHA,
                        1-Math.abs(position));
                view.setAlpha(alphaFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
