/*
 * Slides the foreground right by the full offset, while the background follows in parallax. Both
 * are laid out at 0, 0, width, height, ignoring the passed bounds.
 */
package ru.quavorio.sovalite.swipeback;

import android.view.View;

public class DefaultSwipeTransformer implements SwipeTransformer {

    @Override
    public void layoutForeground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        view.setTranslationX(swipeOffset);
        view.layout(0, 0, width, height);
    }

    @Override
    public void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        float percent = 0.35F;
        // Shifts left by 35% of the remaining distance: width 1000 and offset 400 give 210.
        view.setTranslationX(-(int) (percent * (width - swipeOffset)));
        view.layout(0, 0, width, height);
    }
}
