/*
 * Moves the foreground right by the swipe fraction of the width while shrinking it about its
 * centre. The background slides in from the left and grows as the swipe advances.
 */
package ru.quavorio.sovalite.swipeback;

import android.view.View;

public class BgToFgSwipeTransformer implements SwipeTransformer {

    @Override
    public void layoutForeground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        float progress = swipeOffset / (float) width;
        // Clamped at 0.5: progress 0.7 gives 0.3, which becomes 0.5.
        float scale = Math.max(Math.abs(1 - progress), 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(0.5f * width);
        view.setPivotY(0.5f * height);
        view.setTranslationX(width * progress);
        view.layout(l, t, r, b);
    }

    @Override
    public void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        float progress = 1 - swipeOffset / (float) width;
        // The absolute value equals swipeOffset / width, so the background scale rises with the
        // swipe, floored at 0.5.
        float scale = Math.max(Math.abs(progress - 1), 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(0.5f * width);
        view.setPivotY(0.5f * height);
        view.setTranslationX(-width * progress);
        view.layout(l, t, r, b);
    }
}
