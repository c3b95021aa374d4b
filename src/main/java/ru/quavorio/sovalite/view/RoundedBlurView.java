/*
 * A blur view whose drawing is clipped to a rounded rectangle. The corner radius comes from the
 * blurCornerRadius attribute or from setRadius, and the outline is installed in onSizeChanged
 * using the new bounds.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import eightbitlab.com.blurview.BlurView;

import ru.quavorio.sovalite.R;

@SuppressWarnings({"unused"})
public class RoundedBlurView extends BlurView {
    private Path path = new Path();
    private RectF rect = new RectF();
    private int radius;

    public RoundedBlurView(Context context) {
        this(context, null, 0);
    }

    public RoundedBlurView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedBlurView);
            // Without attrs the radius stays 0, giving square corners.
            radius = a.getDimensionPixelSize(R.styleable.RoundedBlurView_blurCornerRadius, 0);
            a.recycle();
        }
    }

    // The outline provider reads radius whenever the outline is queried, but this setter does not
    // rebuild the outline, so a new value shows only after the next size change or outline
    // refresh.
    public RoundedBlurView setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The provider is replaced on each size change and captures w and h, so the rounded clip
        // always matches the current bounds.
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, w, h, radius);
            }
        });
    }


}
