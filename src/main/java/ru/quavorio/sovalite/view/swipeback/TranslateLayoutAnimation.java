/*
 * Inherits the sliding progress; restore only lays the view out at the given bounds and leaves any
 * translation as it was.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.view.View;

public class TranslateLayoutAnimation extends TranslateAnimation {
    @Override
    public void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset) {
        view.layout(l, t, r, b);
    }
}
