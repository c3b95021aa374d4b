/*
 * Cross-fades the layers: foreground alpha falls from 1 to 0 as the offset reaches the width,
 * background alpha rises by the same amount, and both keep their given bounds.
 */
package ru.quavorio.sovalite.swipeback;

import android.view.View;

public class AlphaSwipeTransformer implements SwipeTransformer {

    @Override
    public void layoutForeground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        view.setAlpha(1 - (swipeOffset / (float) width));
        view.layout(l, t, r, b);
    }

    @Override
    public void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        view.setAlpha((swipeOffset / (float) width));
        view.layout(l, t, r, b);
    }
}
