/*
 * Blur view that reports itself taller than its parent offers, by forward_blurview_margin, while
 * keeping the parent's height mode.
 */
package ru.quavorio.sovalite.forward;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import eightbitlab.com.blurview.BlurView;

import ru.quavorio.sovalite.R;

public class ForwardBlurView extends BlurView {
    public ForwardBlurView(Context context) {
        super(context);
    }

    public ForwardBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForwardBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same dimension is the outline corner radius in ForwardSheet; e.g. an AT_MOST 1000 px
        // height with a 24 px margin becomes AT_MOST 1024 px, width unchanged.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + getResources().getDimensionPixelSize(R.dimen.forward_blurview_margin), MeasureSpec.getMode(heightMeasureSpec)));
    }
}
