/*
 * Floating action button that draws a count badge, a filled circle under a translucent dark
 * overlay with the number centred in it, at the top-right corner of the button content. The
 * constructor fixes paints and badge size once from the display density; setCount clamps and
 * stores the count and invalidates, and onDraw skips the badge while the count is zero. The count
 * survives state saving in a bundle kept in BadgeSavedState under a key built from the class name.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.BadgeSavedState;
import unnamed.ColorUtils2;

public class FloatingActionButtonWithBadge extends FloatingActionButton {
    private final Paint badgePaint;
    private final Paint textPaint;
    private final Paint shadowPaint;
    private int count;
    private String countText;
    private final Rect buttonBounds;
    private final Rect badgeBounds;
    private final float textHeight;
    private final float textSize;
    private static final String stateKey = FloatingActionButtonWithBadge.class.getName() + ".STATE";

    public FloatingActionButtonWithBadge(Context context) {
        this(context, null);
    }

    public FloatingActionButtonWithBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButtonWithBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        textSize = density * 11f;
        float padding = density * 2f;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setStyle(Paint.Style.FILL);
        // Both colors are resolved from theme attributes through ColorUtils2.
        textPaint.setColor(ColorUtils2.resolveAttrColor(2130969098));
        badgePaint.setColor(ColorUtils2.resolveAttrColor(2130969168));

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.FILL);
        // shadowColor is a static constant, so it is initialised when the class loads, before any
        // constructor reads it.
        shadowPaint.setColor(shadowColor);

        Rect textBounds = new Rect();
        // Badge size is fixed for three digits, whatever the count: text height comes from the
        // bounds of "999".
        textPaint.getTextBounds("999", 0, 3, textBounds);
        textHeight = textBounds.height();

        // With density 2, text is 22 px and padding 4 px; if "999" measured 36 px wide and 16 px
        // high, radius is 36 / 2 + 4 = 22 and the badge is 44 px square.
        float textDiameter = Math.max(textPaint.measureText("999"), textHeight);

        // radius is half of the larger of the text width and the text height, plus 2 dp.
        float radius = textDiameter / 2f + padding;
        //noinspection SuspiciousNameCombination
        badgeBounds = new Rect(0, 0, (int) (2f * radius), (int) (2f * radius));
        buttonBounds = new Rect();

        updateCountText();
    }

    public int getCount() {
        return count;
    }


    public void setCount(int amount) {
        if (amount == count) {
            return;
        }

        // Negative amounts store 0, which hides the badge; an amount equal to the current count
        // returns early without redrawing.
        count = amount <= 0 ? 0 : amount;
        updateCountText();
        invalidate();
    }

    private void updateCountText() {
        countText = String.valueOf(count);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (count <= 0) {
            return;
        }

        if (getContentRect(buttonBounds)) {
            // When the content rect is available the badge moves so its right edge meets the
            // content's right edge and its top meets the content top; otherwise it keeps its last
            // offset, which starts at 0,0.
            badgeBounds.offsetTo(buttonBounds.left + buttonBounds.width() - badgeBounds.width(), buttonBounds.top);
        }

        float centerX = badgeBounds.centerX();
        float centerY = badgeBounds.centerY();
        float radius = badgeBounds.width() / 2f;
        canvas.drawCircle(centerX, centerY, radius, badgePaint);
        canvas.drawCircle(centerX, centerY, radius, shadowPaint);
        textPaint.setTextSize(textSize);

        // Text is centre-aligned, so x is the circle centre; moving the baseline down by half the
        // "999" height centres the digits vertically.
        canvas.drawText(countText, centerX, centerY + textHeight / 2f, textPaint);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        BadgeSavedState state = new BadgeSavedState(superState);

        Bundle bundle = new Bundle();
        bundle.putInt("COUNT", count);

        state.bundles.put(stateKey, bundle);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a BadgeSavedState goes to the superclass alone and leaves the count
        // unchanged.
        if (!(state instanceof BadgeSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        BadgeSavedState savedState = (BadgeSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        Bundle bundle = savedState.bundles.get(stateKey);

        setCount(bundle.getInt("COUNT"));

        requestLayout();
    }

    private static final int shadowColor = Color.parseColor("#33000000");
}
