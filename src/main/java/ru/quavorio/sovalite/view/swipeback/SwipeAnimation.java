/*
 * Strategy for swipe-driven view animation: applyProgress and applyRestore each get target bounds,
 * full width and height and an offset, and position the view from them; the constants hold shared
 * instances of each implementation.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.view.View;

public interface SwipeAnimation {
    SwipeAnimation TRANSLATE = new TranslateAnimation();
    SwipeAnimation TRANSLATE_LAYOUT = new TranslateLayoutAnimation();
    SwipeAnimation ALPHA = new AlphaAnimation();
    SwipeAnimation ZOOM_FADE = new ZoomFadeAnimation();
    SwipeAnimation VERTICAL_SHIFT = new VerticalShiftAnimation();
    SwipeAnimation SCALE_TRANSLATE = new ScaleTranslateAnimation();
    SwipeAnimation PIVOT_SCALE = new PivotScaleAnimation();

    void applyProgress(View view, int l, int t, int r, int b, int width, int height, int offset);
    void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset);
    /**
     * Hook for offset-only updates with no relayout; it does nothing unless overridden.
     */
    default void applyOffset(View view, int offset, int width) {}
    default boolean isSwipeEnabled() {
        return true;
    }
}
