/*
 * Stand-in for the LoadingDrawable library (package app.dinus.com.loadingdrawable), which no
 * package registry serves. Only the members this app calls.
 */
package app.dinus.com.loadingdrawable.render;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws one frame of a looping loading animation. progress runs from 0 to 1 over getDuration().
 */
public abstract class LoadingRenderer {
    public abstract void draw(Canvas canvas, Rect bounds, float progress);

    public long getDuration() {
        return 1333;
    }
}
