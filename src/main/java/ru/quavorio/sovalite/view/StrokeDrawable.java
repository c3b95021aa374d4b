/*
 * Draws a stroke-only rectangle kept inside the bounds, combining the colour's own alpha with the
 * drawable's alpha.
 */
package ru.quavorio.sovalite.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import unnamed.BaseDrawable;

/**
 * Draws only an outline of the given width and colour along the inside of its bounds.
 */
public class StrokeDrawable extends BaseDrawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int baseColor = paint.getColor();

    public StrokeDrawable() {
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setStroke(int width, int color) {
        paint.setStrokeWidth(width);
        paint.setColor(color);
        baseColor = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2f;
        rect.set(getBounds());
        // A stroke is centred on its path, so insetting by half its width keeps the whole line
        // inside the bounds.
        rect.inset(half, half);
        // Scales the colour's alpha by the drawable's: colour alpha 128 with drawable alpha 128
        // gives 128 * 128 / 255 = 64.
        paint.setAlpha(getAlpha() * (baseColor >>> 24) / 255);
        canvas.drawRect(rect, paint);
    }
}
