/*
 * Draws a two-bar chevron centred horizontally, whose bend is animated by a Rebound spring running
 * between 1 (bent arrow) and 0 (flat line). setTouchingNow sets the spring's target. The spring
 * listener copies each new value into arrowProgress and invalidates, and onDraw reads that value.
 * The spring is created in onAttachedToWindow and destroyed in onDetachedFromWindow. The animator
 * field is null until the first attach, so setTouchingNow expects the view to be attached.
 */
package ru.quavorio.sovalite.view.audio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.quavorio.sovalite.SVApp;

import com.facebook.rebound.SpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class SwipeArrowView extends View {
    private SpringSystem springSystem = SpringSystem.create();
    private Spring animator;
    /**
     * Holds the latest spring value. It starts at 1 (bent) and seeds a newly created spring on
     * re-attach, so the arrow keeps its current shape instead of jumping.
     */
    private float arrowProgress = 1f;
    private Paint arrowPaint = new Paint();
    private float cornerRadius = SVApp.dpToPx(32f);
    private final float arrowHeight = SVApp.dpToPx(28f);
    private final float barThickness = SVApp.dpToPx(5f);
    private final float gap = SVApp.dpToPx(1.25f);
    private final float shiftFactor = SVApp.dpToPx(1.75f);

    /**
     * Remembered so that a spring created on a later attach aims at the right end value.
     */
    private boolean touching;

    public SwipeArrowView(Context context) {
        super(context);
        arrowPaint.setColor(Color.GRAY);
        arrowPaint.setAntiAlias(true);
    }

    public SwipeArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowPaint.setColor(Color.GRAY);
        arrowPaint.setAntiAlias(true);
    }

    public SwipeArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrowPaint.setColor(Color.GRAY);
        arrowPaint.setAntiAlias(true);
    }

    public SwipeArrowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        arrowPaint.setColor(Color.GRAY);
        arrowPaint.setAntiAlias(true);
    }

    public void setTouchingNow(boolean touching) {
        this.touching = touching;
        // A target of 0 while touching flattens the bars, and 1 bends them back into an arrow.
        animator.setEndValue(touching ? 0 : 1);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds a fresh spring each time the view is attached. The spring starts from the stored
        // arrowProgress without animating and then heads towards the value that matches the
        // current touch state.
        animator = springSystem.createSpring()
                .setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(46f, 7f))
                .addListener(new SpringListener() {
                    @Override
                    public void onSpringUpdate(Spring animation) {
                        arrowProgress = (float) animation.getCurrentValue();
                        invalidate();
                    }

                    @Override
                    public void onSpringAtRest(Spring animation) {

                    }

                    @Override
                    public void onSpringActivate(Spring animation) {

                    }

                    @Override
                    public void onSpringEndStateChange(Spring animation) {

                    }
                })
                .setCurrentValue(arrowProgress, true)
                .setEndValue(touching ? 0 : 1);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes this spring from the spring system; the next attach creates a new one.
        animator.destroy();
    }

    public void setArrowColor(int color) {
        arrowPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the horizontal centre (integer division), so both bars are placed
        // relative to the middle of the view.
        canvas.translate(getWidth() / 2, 0f);

        // Two bars rotated in opposite directions; at progress 0 they form a straight line
        canvas.save();
        // The shift lengthens each bar towards the other as the arrow flattens. It is 0 at
        // progress 1, the full 1.75 dp at progress 0, and half that at progress 0.5.
        final float shift = shiftFactor * (1f - arrowProgress);
        // The cast applies to the parenthesised difference before the integer division. A 100 px
        // height with a 15 px bar gives (int) 85 / 2 = 42.
        final int top = (int) (getHeight() - barThickness) / 2;
        // The right-hand bar tilts up to -15° around the centre point (0, height/2). Its left end
        // starts just left of centre, at -gap - shift.
        canvas.rotate(-15f * arrowProgress, 0, getHeight() / 2);
        canvas.drawRoundRect(-gap - shift, top, arrowHeight, top + barThickness, cornerRadius, cornerRadius, arrowPaint);
        canvas.restore();

        canvas.save();
        canvas.rotate(15f * arrowProgress, 0, getHeight() / 2);
        // Rotating before translating keeps the pivot at the centre. The bar then spans from
        // -arrowHeight to gap + shift, mirroring the first bar so the two overlap at the middle.
        canvas.translate(-arrowHeight, 0f);
        canvas.drawRoundRect(0f, top, arrowHeight + gap + shift, top + barThickness, cornerRadius, cornerRadius, arrowPaint);
        canvas.restore();
    }
}
