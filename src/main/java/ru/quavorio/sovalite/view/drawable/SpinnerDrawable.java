/*
 * Shows a circular progress indicator: a filled disc with a stroked arc on top, whose sweep is the
 * progress fraction and whose start angle keeps turning. A level change (0 to 10000) animates
 * progress towards level/10000 over 100 ms through a ValueAnimator that calls setProgress. Each
 * draw advances the rotation by elapsed time and invalidates, so frames keep coming while
 * something is drawn. Nothing is drawn, and the loop stops, once progress is exactly 1, unless
 * forceDraw is set.
 */
package ru.quavorio.sovalite.view.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.quavorio.sovalite.SVApp;

import unnamed.BaseDrawable;
import unnamed.RefreshIndicator;

public class SpinnerDrawable extends BaseDrawable implements RefreshIndicator {
    /**
     * When set, the spinner keeps drawing and rotating even at full progress.
     */
    public boolean forceDraw;
    private int arcSize = SVApp.dpToPx(30f);
    private int size = SVApp.dpToPx(40f);
    private float progress = 0f;
    private Paint arcPaint;
    private Paint circlePaint;
    private RectF arcRect = new RectF();
    private long lastFrameTime;
    private float rotation;
    private ValueAnimator animator;

    public SpinnerDrawable() {
        super();
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(SVApp.dpToPx(3f));
        arcPaint.setColor(SVApp.resolveColor(2130969117));

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(SVApp.resolveColor(2130969116));
    }

    @Override
    protected boolean onLevelChange(int level) {
        float newProgress = level / 10000f;
        // Cancels any running animation so two animators never push progress at the same time. The
        // new one starts from the current value; for example, progress 0.3 with level 5000
        // animates from 0.3 to 0.5.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animator = ValueAnimator.ofFloat(progress, newProgress).setDuration(100);
        animator.addUpdateListener(this::onAnimatorUpdate);
        animator.start();
        return true;
    }

    private void onAnimatorUpdate(ValueAnimator animation) {
        setProgress((float) animation.getAnimatedValue());
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    // Advances the arc angle by elapsed time (capped at 20 ms per frame) and schedules the next frame
    private void advanceRotation() {
        long newTime = System.currentTimeMillis();
        // Capping the step at 20 ms stops the first frame (lastFrameTime starts at 0) or a long
        // pause from jumping the arc forward.
        long dt = Math.min(20, newTime - lastFrameTime);
        lastFrameTime = newTime;
        // Turns at 360° per 2000 ms, so a 20 ms step adds 3.6°. The modulo applies to the step,
        // not to the accumulated angle, which drawArc accepts at any size.
        rotation += dt * 360L / 2000f % 360f;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        if (progress != 1f || forceDraw) {
            // Centres an arcSize square in the bounds, measured from the bounds' own origin.
            // Bounds of 120×120 px with a 90 px arc give l = t = 15.
            int l = (getBounds().width() - arcSize) / 2;
            int centerX = getBounds().width() / 2;
            int t = (getBounds().height() - arcSize) / 2;
            // The disc uses the full size diameter, 40 dp against the 30 dp arc, so it forms a
            // backing circle around the arc.
            canvas.drawCircle(centerX, getBounds().height() / 2, size / 2f, circlePaint);
            arcRect.set(l, t, l + arcSize, t + arcSize);
            // A minimum sweep of 0.05 × 360 = 18° keeps a visible arc even at progress 0.
            float prog = Math.max(progress, 0.05f);
            canvas.drawArc(arcRect, rotation, prog * 360f, false, arcPaint);
            // This call invalidates, which schedules the next draw and keeps the spinner turning
            // for as long as this branch runs.
            advanceRotation();
        }
    }

    @Override
    public void setValues(float[] values) {

    }

    @Override
    public void setAnimating(boolean should) {

    }

    @Override
    public void setArrowEnabled(boolean should) {

    }

    @Override
    public void setPosition(int required, float position) {

    }

    @Override
    public void setStartAlpha(float alpha) {

    }

    @Override
    public void setEndAlpha(float alpha) {

    }

    @Override
    public void setRotating(boolean should) {

    }
}
