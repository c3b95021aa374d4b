/*
 * Shrinks a view uniformly around its center while sliding it horizontally, with scale floored at
 * 0.5 in both directions.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.view.View;

public class ScaleTranslateAnimation implements SwipeAnimation {
    @Override
    public void applyProgress(View view, int l, int t, int r, int b, int width, int height, int offset) {
        float progress = (float) offset / width;
        // The 0.5 floor takes over once offset passes half the width: offset/width 0.25 gives
        // 0.75, and 0.8 gives 0.5.
        float scale = Math.max(Math.abs(1 - progress), 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(width * 0.5f);
        view.setPivotY(height * 0.5f);
        view.setTranslationX(width * progress);
        view.layout(l, t, r, b);
    }

    @Override
    public void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset) {
        float progress = 1 - (float) offset / width;
        float scale = Math.max(Math.abs(progress - 1), 0.5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(width * 0.5f);
        view.setPivotY(height * 0.5f);
        // Equals -(width - offset): with width 1000 and offset 300 the view sits 700 px left, at
        // scale max(0.3, 0.5) = 0.5.
        view.setTranslationX(-width * progress);
        view.layout(l, t, r, b);
    }
}
