/*
 * Draws three dots in a row that pulse in size and opacity, animating itself. Each draw call
 * paints the dots at the current phase, advances the phase, and calls invalidateSelf while
 * animating is true to request another frame. Animation speed therefore follows the frame rate,
 * not the clock.
 */
package ru.quavorio.sovalite.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import ru.quavorio.sovalite.SVApp;

public class DotsLoadingDrawable extends Drawable {
    private Paint dotPaint;
    private float phase = 0f;

    /**
     * Read at the end of every draw to decide whether another frame is requested.
     */
    private volatile boolean animating = true;

    public DotsLoadingDrawable(int color) {
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(color);
    }

    private void drawDot(Canvas canvas, float level, float x, float y) {
        // The level (0 to 1) maps to opacity 0.4 to 1.0 and radius 1.5 dp to 3.5 dp. A level of
        // 0.5 gives alpha (int)(0.7 * 255) = 178 and a radius of 2.5 dp.
        dotPaint.setAlpha(toAlpha(0.4f + level * 0.6f));
        canvas.drawCircle(x, y, SVApp.dpToPx(1.5f) + SVApp.dpToPx(2f) * level, dotPaint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Each dot pulses on a sine wave, shifted by one radian from its neighbour
        drawDot(canvas, ((float) Math.sin(phase + 2) + 1) / 2f, SVApp.dpToPx(4f), getBounds().centerY());
        drawDot(canvas, ((float) Math.sin(phase + 1) + 1) / 2f, SVApp.dpToPx(12f), getBounds().centerY());
        drawDot(canvas, ((float) Math.sin(phase) + 1) / 2f, SVApp.dpToPx(20f), getBounds().centerY());
        // The phase grows by 0.15 radians per frame, so one full pulse takes about 2π / 0.15 ≈ 42
        // frames.
        phase += 0.15d;
        if (animating)
            invalidateSelf();
    }

    public void startAnimating() {
        animating = true;
    }

    @Override
    public int getIntrinsicHeight() {
        return SVApp.dpToPx(9f);
    }

    @Override
    public int getIntrinsicWidth() {
        return SVApp.dpToPx(24f);
    }

    @Override
    public void setAlpha(int alpha) {
        dotPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        dotPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return dotPaint.getAlpha();
    }

    private int toAlpha(float v) {
        return (int) (v * 255);
    }
}
