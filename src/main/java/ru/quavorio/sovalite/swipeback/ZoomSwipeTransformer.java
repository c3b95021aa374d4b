/*
 * Shrinks and fades the foreground toward half size as the swipe grows. The background scales down
 * from 1.5 toward 1, and both views keep their bounds.
 */
package ru.quavorio.sovalite.swipeback;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class ZoomSwipeTransformer implements SwipeTransformer {
    private static final float OFF = 0.50f;

    private TimeInterpolator alphaInterpolator = new AccelerateInterpolator(1.2f);

    @Override
    public void layoutForeground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        float p = 1 - swipeOffset / (float) width;
        // Maps p from 1 down to 0 onto a scale from 1 down to OFF; p = 0.5 gives 0.75.
        float scale = OFF + p * (1F - OFF);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(0.5f * scale);
        view.setTranslationY(0.5f * scale);
        // The accelerating curve makes the fade lead the shrink: p = 0.5 gives an alpha of about
        // 0.19.
        view.setAlpha(alphaInterpolator.getInterpolation(p));
        view.layout(l, t, r, b);
    }

    @Override
    public void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        float p = 1 - swipeOffset / (float) width;
        // With p = 1 at no swipe this starts at 1.5, reaching 1 when the offset equals the width.
        float scale = 1 + p * (1F - OFF);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(0.5f * scale);
        view.setTranslationY(0.5f * scale);
        view.layout(l, t, r, b);
    }
}
