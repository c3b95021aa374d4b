/*
 * Pushes the foreground down by the height scaled by the swipe fraction, so a full-width swipe
 * moves it one full height; the background keeps its bounds.
 */
package ru.quavorio.sovalite.swipeback;

import android.view.View;

public class UpSwipeTransformer implements SwipeTransformer {

    @Override
    public void layoutForeground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        int offset = (int) (height * (swipeOffset / (float) width));
        view.layout(l, t + offset, r, b + offset);
    }

    @Override
    public void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        view.layout(l, t, r, b);
    }
}
