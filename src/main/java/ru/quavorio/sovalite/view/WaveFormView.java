/*
 * Draws one bottom-aligned bar per waveform byte, with its height taken from the low five bits out
 * of 31. Bars whose left edge is before the played fraction use the wave paint, and the rest use
 * the overlay paint. Each setter stores its state and redraws, and a released touch reaches the
 * delegate as a 0..1 position.
 */
package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The waveform of a voice message: one bar per sample (values 0..31), the played part in the wave
 * colour and the rest in the overlay colour. A touch reports the position (0..1) to the delegate.
 */
public class WaveFormView extends View {
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;
    private Float progress;
    private SeekBarDelegate delegate;

    public WaveFormView(Context context) {
        super(context);
    }

    public WaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int wave, int overlay) {
        wavePaint.setColor(wave);
        overlayPaint.setColor(overlay);
        invalidate();
    }

    public void setWaveform(byte[] waveform) {
        this.waveform = waveform;
        invalidate();
    }

    public void setSeekBarDelegate(SeekBarDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The played fraction, or null for none.
     */
    public void setProgress(Float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null or empty waveform draws nothing, which also keeps step from dividing by zero.
        if (waveform == null || waveform.length == 0)
            return;
        float step = getWidth() / (float) waveform.length;
        float played = progress == null ? 0 : progress * getWidth();
        for (int i = 0; i < waveform.length; i++) {
            // The mask keeps only the low five bits, so 31 fills the full height. On a 40px view,
            // 16 gives about 20.6px, and 0 still gets a 2px bar.
            float height = Math.max(2, (waveform[i] & 0x1f) / 31f * getHeight());
            float left = i * step;
            // Each bar takes 60% of its slot and leaves the rest as a gap, but is never narrower
            // than 1px.
            canvas.drawRect(left, getHeight() - height, left + Math.max(1, step * 0.6f), getHeight(),
                    left < played ? wavePaint : overlayPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a delegate or before layout, the default View handling applies. Otherwise every
        // event is consumed so the release arrives here, and only ACTION_UP reports the x position
        // clamped to 0..1.
        if (delegate == null || getWidth() == 0)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP)
            delegate.onSeek(Math.max(0, Math.min(1, event.getX() / getWidth())));
        return true;
    }

    public interface SeekBarDelegate {
        void onSeek(float progress);
    }
}
