/*
 * Caps a LinearLayout's measured width at a maximum, read from android:maxWidth or set in code,
 * and leaves height measuring to the parent class.
 */
package ru.quavorio.cupertinolib.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {
    private int maxWidth;

    public MaxWidthLinearLayout(Context context) {
        this(context, null);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.maxWidth});
        // A missing attribute gives 0, which onMeasure treats as no cap.
        maxWidth = ta.getDimensionPixelSize(0, 0);
        ta.recycle();
    }

    /**
     * The new value takes effect on the next measure pass; this setter does not request a layout
     * itself.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // With a 1080 px width spec and maxWidth 600, the width becomes 600; with maxWidth 0 it
        // stays 1080. The original mode is kept, so an EXACTLY spec becomes exactly 600 and an
        // AT_MOST spec at most 600.
        int width = maxWidth != 0 ? Math.min(widthSize, maxWidth) : widthSize;

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
                heightMeasureSpec);

    }
}
