/*
 * Shifts a view down by a share of its height in proportion to offset/width; restore lays it out
 * unshifted.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.view.View;

public class VerticalShiftAnimation implements SwipeAnimation {
    @Override
    public void applyProgress(View view, int l, int t, int r, int b, int width, int height, int offset) {
        // Width 1000, height 2000 and offset 250 give a 500 px shift.
        int vertOffset = (int) (height * ((float) offset / width));

        view.layout(l, t + vertOffset, r, b + vertOffset);
    }

    @Override
    public void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset) {
        view.layout(l, t, r, b);
    }
}
