/*
 * Draws count bars side by side, centred in the bounds on one shared baseline. While the animator
 * runs, each frame invalidates the drawable, and draw sets each bar's height from a sine wave
 * offset per bar. When stopped, every bar is drawn at minHeight. The builder resolves each
 * resource as its setter is called, and any value left unset is 0.
 */
package ru.quavorio.sovalite.view;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import ru.quavorio.sovalite.SVApp;

/**
 * The "now playing" indicator: a row of bars that rise and fall between a minimum and a maximum
 * height while it runs. The builder takes resource ids (integer, dimens, color).
 */
public class IndicatorDrawable extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int count, barWidth, minHeight, maxHeight, spacing;
    /**
     * One cycle takes 1000 ms and repeats until stop; the value from 0 to 1 is the wave's phase.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    private IndicatorDrawable(int count, int barWidth, int minHeight, int maxHeight, int color, int spacing) {
        this.count = count;
        this.barWidth = barWidth;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.spacing = spacing;
        paint.setColor(color);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(a -> invalidateSelf());
    }

    @Override
    public void draw(Canvas canvas) {
        float phase = (float) animator.getAnimatedValue();
        // Centres the row of bars: bounds 100 wide and an intrinsic width of 40 give a left edge
        // 30 in.
        int left = getBounds().left + (getBounds().width() - getIntrinsicWidth()) / 2;
        // Bars grow up from the bottom of a maxHeight band centred vertically: bounds 40 high and
        // maxHeight 20 put the baseline 10 above the bottom.
        int bottom = getBounds().bottom - (getBounds().height() - maxHeight) / 2;
        for (int i = 0; i < count; i++) {
            // Bar i lags by i/count of a cycle. With 4 bars at phase 0, sin gives 0, 1, 0 and -1,
            // so the waves are 0.5, 1, 0.5 and 0, and the heights are 12, 20, 12 and 4 for min 4
            // and max 20.
            float wave = isRunning() ? (float) (0.5 + 0.5 * Math.sin(2 * Math.PI * (phase + i / (float) count))) : 0f;
            float height = minHeight + (maxHeight - minHeight) * wave;
            canvas.drawRect(left, bottom - height, left + barWidth, bottom, paint);
            left += barWidth + spacing;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Spacing sits only between bars: 3 bars 4 wide with spacing 2 give 16; max keeps 0 bars
        // at a width of 0.
        return count * barWidth + Math.max(0, count - 1) * spacing;
    }

    @Override
    public int getIntrinsicHeight() {
        return maxHeight;
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        // Redraws at once so the bars settle at minHeight instead of their last frame.
        animator.cancel();
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final Resources res = SVApp.instance.getResources();
        private int count, width, minHeight, maxHeight, color, spacing;

        public Builder setCount(int integerRes) {
            count = res.getInteger(integerRes);
            return this;
        }

        public Builder setWidth(int dimenRes) {
            width = res.getDimensionPixelSize(dimenRes);
            return this;
        }

        public Builder setMinHeight(int dimenRes) {
            minHeight = res.getDimensionPixelSize(dimenRes);
            return this;
        }

        public Builder setMaxHeight(int dimenRes) {
            maxHeight = res.getDimensionPixelSize(dimenRes);
            return this;
        }

        public Builder setColor(int colorRes) {
            color = res.getColor(colorRes, null);
            return this;
        }

        public Builder setSpacing(int dimenRes) {
            spacing = res.getDimensionPixelSize(dimenRes);
            return this;
        }

        public IndicatorDrawable build() {
            return new IndicatorDrawable(count, width, minHeight, maxHeight, color, spacing);
        }
    }
}
