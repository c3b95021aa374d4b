/*
 * Draws a horizontal progress bar in two layers: a flat-coloured "cached" rectangle underneath and
 * a gradient-filled progress rectangle on top. Each layer is as wide as the view width times its
 * fraction. Every setter stores its value and calls invalidate so onDraw repaints. Changes to
 * progress or colours also rebuild the gradient shader, and so does a size change, because the
 * gradient's end point depends on the current width and progress.
 */
package ru.quavorio.sovalite.view.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class AudioProgressView extends View {
    private float progress = 0f;
    private float cachedProgress = 0f;
    private Paint progressPaint = new Paint();
    private Paint cachedPaint = new Paint();
    private int startColor = Color.BLUE;
    private int endColor = Color.GREEN;

    public AudioProgressView(Context context) {
        super(context);
        // Clears the skip-drawing flag so onDraw is called for this view.
        setWillNotDraw(false);
        cachedPaint.setColor(Color.LTGRAY);
    }

    public AudioProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        cachedPaint.setColor(Color.LTGRAY);
    }

    public AudioProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        cachedPaint.setColor(Color.LTGRAY);
    }

    public AudioProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWillNotDraw(false);
        cachedPaint.setColor(Color.LTGRAY);
    }

    /**
     * The fraction is not clamped. For example, 0.5 on a 400 px wide view paints a 200 px cached
     * strip, and values above 1 run past the right edge.
     */
    public void setCachedProgress(float prog) {
        cachedProgress = prog;
        invalidate();
    }

    public void setProgress(float prog) {
        this.progress = prog;
        updateShader();
        invalidate();
    }

    public void setColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        updateShader();
        invalidate();
    }

    // The gradient spans only the filled part, so it has to be rebuilt whenever progress or size changes
    private void updateShader() {
        // The gradient ends where the fill ends. With width 400 and progress 0.25 it runs from x 0
        // to 100, so the whole start-to-end colour range fits the filled part. Before layout,
        // getWidth() is 0, and onSizeChanged rebuilds the shader once a real width exists.
        progressPaint.setShader(new LinearGradient(0f, 0f, getWidth() * progress, 0f, startColor, endColor, Shader.TileMode.MIRROR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    public void setCachedColor(int color) {
        cachedPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cached layer is drawn first so the progress layer paints over it wherever the two
        // overlap.
        canvas.drawRect(0f, 0f, getWidth() * cachedProgress, getHeight(), cachedPaint);
        canvas.drawRect(0f, 0f, getWidth() * progress, getHeight(), progressPaint);
    }
}
