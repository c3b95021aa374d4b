/*
 * Keeps the default foreground slide but lays out the background at its bounds with no transform.
 */
package ru.quavorio.sovalite.swipeback;

import android.view.View;

public class NoBgTransformer extends DefaultSwipeTransformer {

    @Override
    public void layoutBackground(View view, int l, int t, int r, int b, int width, int height, int swipeOffset) {
        view.layout(l, t, r, b);
    }
}
