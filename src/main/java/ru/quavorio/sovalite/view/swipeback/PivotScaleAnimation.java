/*
 * Squeezes a view horizontally by offset/width, anchored at its right edge during progress and at
 * its left edge during restore.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.view.View;

public class PivotScaleAnimation implements SwipeAnimation {
    @Override
    public void applyProgress(View view, int l, int t, int r, int b, int width, int height, int offset) {
        view.setPivotX(width);
        view.setScaleX(1 - (float) offset / width);
        view.layout(l, t, r, b);
    }

    @Override
    public void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset) {
        view.setPivotX(0);
        // Reduces to offset/width, so with width 1000 and offset 300 scaleX is 0.3.
        view.setScaleX(1 - (1 - (float) offset / width));
        view.layout(l, t, r, b);
    }
}
