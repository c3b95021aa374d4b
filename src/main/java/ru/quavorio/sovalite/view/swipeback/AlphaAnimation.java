/*
 * Fades a view by the fraction offset/width and lays it out at the given bounds.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.view.View;

public class AlphaAnimation implements SwipeAnimation {
    @Override
    public void applyProgress(View view, int l, int t, int r, int b, int width, int height, int offset) {
        // With width 1000 and offset 250, alpha is 0.75; restore gives 0.25.
        view.setAlpha(1 - (float) offset / width);
        view.layout(l, t, r, b);
    }

    @Override
    public void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset) {
        view.setAlpha((float) offset / width);
        view.layout(l, t, r, b);
    }
}
