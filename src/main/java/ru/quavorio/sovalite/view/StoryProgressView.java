/*
 * Draws a row of equal segments separated by 4dp gaps, one per section: segments before
 * currentSection are full, the current one is filled up to progress, and later ones are empty.
 * Each setter stores its value and calls invalidate(), so onDraw reads the latest count, section
 * and progress.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The segmented bar above a story group: one segment per story, the ones before the current
 * section full, the current one filled by its progress (0 to 1).
 */
public class StoryProgressView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int sectionCount = 1;
    private int currentSection;
    private float progress;

    public StoryProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(0x66FFFFFF);
        progressPaint.setColor(0xFFFFFFFF);
    }

    public void setSectionCount(int count) {
        // Clamped to at least 1 so onDraw never divides by zero; a count of 0 still draws one
        // segment.
        sectionCount = Math.max(1, count);
        invalidate();
    }

    public void setCurrentSection(int section) {
        currentSection = section;
        invalidate();
    }

    public int getCurrentSection() {
        return currentSection;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = getResources().getDisplayMetrics().density * 4;
        // The width left after the gaps is shared equally. For example, a 300px view at density 2
        // has 8px gaps, so 3 sections get (300 - 16) / 3 ≈ 94.67px each.
        float width = (getWidth() - gap * (sectionCount - 1)) / sectionCount;
        for (int i = 0; i < sectionCount; i++) {
            float left = i * (width + gap);
            canvas.drawRect(left, 0, left + width, getHeight(), backgroundPaint);
            // currentSection is not clamped: a value past the last index fills every segment, and
            // a negative one fills none.
            float fill = i < currentSection ? 1f : i == currentSection ? progress : 0f;
            if (fill > 0)
                canvas.drawRect(left, 0, left + width * fill, getHeight(), progressPaint);
        }
    }
}
