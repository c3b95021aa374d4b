/*
 * Defines how a swipe positions the foreground and background views from their bounds, the
 * container size and the current horizontal offset. The interface also holds one shared preset
 * instance of each implementation shown.
 */
package ru.quavorio.sovalite.swipeback;

import android.view.View;

public interface SwipeTransformer {
    SwipeTransformer DEFAULT = new DefaultSwipeTransformer();
    SwipeTransformer NO_BG_ANIM = new NoBgTransformer();
    SwipeTransformer ALPHA = new AlphaSwipeTransformer();
    SwipeTransformer ZOOM = new ZoomSwipeTransformer();
    SwipeTransformer UP = new UpSwipeTransformer();
    SwipeTransformer BG_TO_FG = new BgToFgSwipeTransformer();
    SwipeTransformer ACCORDION = new AccordionTransformer();

    void layoutForeground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset);

    void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset);

    /**
     * Defaults to true; no shown implementation overrides it.
     */
    default boolean isDimmEnabled() {
        return true;
    }
}
