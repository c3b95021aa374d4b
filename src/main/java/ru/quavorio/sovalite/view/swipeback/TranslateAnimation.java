/*
 * Slides a view horizontally with translationX; both callbacks lay it out at the full (0, 0,
 * width, height) rect, not the given bounds.
 */
package ru.quavorio.sovalite.view.swipeback;

import android.view.View;

public class TranslateAnimation implements SwipeAnimation {
    @Override
    public void applyProgress(View view, int l, int t, int r, int b, int width, int height, int offset) {
        view.setTranslationX(offset);
        view.layout(0, 0, width, height);
    }

    @Override
    public void applyRestore(View view, int l, int t, int r, int b, int width, int height, int offset) {
        // Trails at 35 percent of the remaining width: width 1000 with offset 0 gives -350, and
        // offset 1000 gives 0.
        view.setTranslationX(-(int) ((width - offset) * 0.35f));
        view.layout(0, 0, width, height);
    }

    @Override
    public void applyOffset(View view, int offset, int width) {
        view.setTranslationX(offset);
    }
}
