/*
 * Zooms and fades a view from offset/width: as offset grows, progress shrinks it from 1 to 0.5 and
 * fades it out, while restore shrinks it from 1.5 to 1 and leaves alpha alone.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class ZoomFadeAnimation implements SwipeAnimation {
    /**
     * AccelerateInterpolator with factor 1.2 raises its input to the power 2.4, so at progress 0.5
     * alpha is about 0.19 while scale is still 0.75.
     */
    private TimeInterpolator interpolator = new AccelerateInterpolator(1.2f);
    @Override
    public void applyProgress(View view, int l, int t, int r, int b, int width, int height, int offset) {
        float progress = 1 - (float) offset / width;
        float scale = 0.5f + progress * 0.5f;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(scale * 0.5f);
        view.setTranslationY(scale * 0.5f);
        view.setAlpha(interpolator.getInterpolation(progress));
        view.layout(l, t, r, b);
    }

    @Override
    public void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset) {
        float progress = 1 - (float) offset / width;
        float scale = 1f + progress * 0.5f;
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setTranslationX(scale * 0.5f);
        view.setTranslationY(scale * 0.5f);
        view.layout(l, t, r, b);
    }
}
