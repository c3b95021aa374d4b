/*
 * Draws a press highlight: each state change sets the spring's target to 1 when pressed and 0
 * otherwise, each spring update invalidates the drawable, and draw paints the bounds with the
 * colour's alpha scaled by the spring's current value.
 */
package ru.quavorio.cupertinolib.actionsheet;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;

/**
 * Fills its bounds with the colour while the view is pressed, fading in and out on a spring.
 */
public class PressHighlightDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final int color;
    private final Spring spring;

    public PressHighlightDrawable(int color, SpringSystem springs) {
        this.color = color;
        paint.setColor(color);
        spring = springs.createSpring().addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // Rebound springs can overshoot their target, so the value is clamped to [0, 1] before it
        // scales the alpha.
        float value = Math.max(0f, Math.min(1f, (float) spring.getCurrentValue()));
        // At 0, as when unpressed and settled, nothing is drawn.
        if (value == 0f) return;
        // Scales the colour's own alpha: with alpha 200 and a value of 0.5 the rect is drawn at
        // 100.
        paint.setAlpha((int) (Color.alpha(color) * value));
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state)
            if (s == android.R.attr.state_pressed) pressed = true;
        spring.setEndValue(pressed ? 1 : 0);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
