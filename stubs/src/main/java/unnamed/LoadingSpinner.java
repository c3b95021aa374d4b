/*
 * Stand-in for the spinning-arc renderer of the LoadingDrawable library, which no package
 * registry serves; its class kept the name the app gives it. Only the members this app calls.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.dinus.com.loadingdrawable.render.LoadingRenderer;

/**
 * An arc of the given colour and stroke that turns once per cycle, in a square of the given size
 * centred in the bounds.
 */
public class LoadingSpinner extends LoadingRenderer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int size;

    private LoadingSpinner(int color, int strokeWidth, int size) {
        this.size = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas, Rect bounds, float progress) {
        float half = (Math.min(size, Math.min(bounds.width(), bounds.height())) - paint.getStrokeWidth()) / 2f;
        oval.set(bounds.exactCenterX() - half, bounds.exactCenterY() - half, bounds.exactCenterX() + half, bounds.exactCenterY() + half);
        canvas.drawArc(oval, 360f * progress - 90f, 270f, false, paint);
    }

    public static class LoadingRendererBuilder {
        private int color;
        private int strokeWidth;
        private int size;

        public LoadingRendererBuilder(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            strokeWidth = Math.round(2 * density);
            size = Math.round(48 * density);
        }

        public LoadingRendererBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public LoadingRendererBuilder setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public LoadingRendererBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        public LoadingSpinner build() {
            return new LoadingSpinner(color, strokeWidth, size);
        }
    }
}
