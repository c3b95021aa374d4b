/*
 * Squeezes the foreground horizontally toward its right edge while the background widens from its
 * left edge, so the two widths track the swipe.
 */
package ru.quavorio.sovalite.swipeback;

import android.view.View;

public class AccordionTransformer implements SwipeTransformer {

    @Override
    public void layoutForeground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        view.setPivotX(width);
        // Offset 0 gives scale 1; an offset equal to the width gives 0.
        float scale = 1 - (swipeOffset) / (float) width;
        view.setScaleX(scale);
        view.layout(l, t, r, b);
    }

    @Override
    public void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        view.setPivotX(0);
        // Reduces to swipeOffset / width, the complement of the foreground scale.
        float scale = 1 - (1.0f - (float) swipeOffset / (float) width);
        view.setScaleX(scale);
        view.layout(l, t, r, b);
    }
}
