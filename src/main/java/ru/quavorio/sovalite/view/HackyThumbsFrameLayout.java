/*
 * Frame layout that measures its children normally, then keeps the measured height but forces the
 * width to the size offered by the parent, whatever the spec mode.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class HackyThumbsFrameLayout extends FrameLayout {
    public HackyThumbsFrameLayout(Context context) {
        super(context);
    }

    public HackyThumbsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyThumbsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Under UNSPECIFIED the spec size may be 0, which then becomes the width.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, getMeasuredHeight());
    }
}
