/*
 * Caps the measured width of a RelativeLayout at a pixel value read from android:maxWidth or given
 * through setMaxWidth. It does this by rewriting the width spec in onMeasure before RelativeLayout
 * measures its children.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import ru.quavorio.sovalite.R;

public class MaxWidthRelativeLayout extends RelativeLayout {
    private int maxWidth;

    public MaxWidthRelativeLayout(Context context) {
        this(context, null);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public MaxWidthRelativeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.maxWidth});
        // getDimensionPixelSize converts the XML dimension to pixels; the default 0 leaves the
        // width uncapped.
        maxWidth = ta.getDimensionPixelSize(0, 0);
        ta.recycle();
    }

    /**
     * Takes effect only when the view is next measured, since no layout request is made here.
     */
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (maxWidth != 0)
            width = Math.min(width, maxWidth);
        // Rebuilds the spec with the original mode, so EXACTLY 900 under a 500 cap becomes EXACTLY
        // 500. In UNSPECIFIED mode RelativeLayout ignores the size, so the cap has no effect
        // there.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
    }
}
