/*
 * A FrameLayout that measures itself the same way as DraweeImageView. It uses an exact width and
 * height when both are set. Otherwise it derives the height from a clamped width-to-height ratio
 * and shrinks it to the max bounds, or else it falls back to FrameLayout's own measuring. The
 * ratio can come from Fresco's drawee layout attributes, and the size callback fills in the fixed
 * size.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.view.AspectRatioMeasure;

import unnamed.AttachmentGridLayout;

public class FixedSizeFrameLayout extends FrameLayout implements AttachmentGridLayout.SizeListener
{
    public static final float MIN_ASPECT_RATIO = 0.3f;
    public static final float MAX_ASPECT_RATIO = 3.33f;
    private final AspectRatioMeasure.Spec mMeasureSpec = new AspectRatioMeasure.Spec();
    private float mAspectRatio = 0.0f;
    private float minAspectRatio = MIN_ASPECT_RATIO;
    private float maxAspectRatio = MAX_ASPECT_RATIO;
    private float aspectRatio = 0.0f;
    private int maxHeight;
    private int maxWidth;
    /**
     * -1 means unset; both values must be 0 or more for the fixed branch of onMeasure.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private boolean hasOverlappingRendering = true;

    public FixedSizeFrameLayout(Context context)
    {
        this(context, null);
    }

    public FixedSizeFrameLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FixedSizeFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs)
    {
        GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyInflater.inflateBuilder(context, attrs);
        builder.setFadeDuration(300);
        // Fresco's hierarchy inflater is used here only to read the desired aspect ratio from the
        // layout attributes; no hierarchy is built.
        setAspectRatio(builder.getDesiredAspectRatio());
    }

    public void setAspectRatio(float width, float height)
    {
        // A zero side is ignored and the ratio stays as it was. For example, (4, 3) stores about
        // 1.33.
        if (width == 0 || height == 0)
        {
            return;
        }
        setAspectRatio(width / height);
    }

    public int getFixedWidth()
    {
        return fixedWidth;
    }

    public int getFixedHeight()
    {
        return fixedHeight;
    }

    /**
     * Set fixed size
     *
     * @param w width
     * @param h height
     */
    public void setFixedSize(int w, int h)
    {
        fixedWidth = w;
        fixedHeight = h;
        // requestLayout makes the new size apply on the next measure, and (-1, -1) returns
        // measuring to the ratio branch.
        requestLayout();
    }

    public void setAspectRatio(float aspectRatio)
    {
        mAspectRatio = aspectRatio;
        this.aspectRatio = aspectRatio;
        // Unlike the max setters, this requests a new layout, so the ratio applies at once.
        requestLayout();
    }

    @Override
    public void onSizeChanged(int height, int width)
    {
        // Height arrives first and is passed on in width-first order.
        setFixedSize(width, height);
    }

    public void setFixedSize(int size)
    {
        setFixedSize(size, size);
    }

    public void setMaxHeight(int maxHeight)
    {
        // The value is only stored and no new layout is requested; onMeasure treats 0 or less as
        // no limit.
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth)
    {
        this.maxWidth = maxWidth;
    }

    public float getAspectRatio()
    {
        return aspectRatio;
    }

    private float clampAspectRatio(float aspectRatio)
    {
        // With the defaults, 0.2 clamps to 0.3 and 4 clamps to 3.33; a ratio already in range is
        // returned unchanged.
        if (aspectRatio < minAspectRatio || aspectRatio > maxAspectRatio)
        {
            if (aspectRatio < minAspectRatio)
            {
                return minAspectRatio;
            } else
            {
                return maxAspectRatio;
            }
        } else
        {
            return aspectRatio;
        }
    }

    /**
     * This overrides View's method even without the annotation, since the signature matches; the
     * flag starts as true.
     */
    public boolean hasOverlappingRendering()
    {
        return hasOverlappingRendering;
    }

    public void setHasOverlappingRendering(boolean has)
    {
        hasOverlappingRendering = has;
    }


    public float getMinAspectRatio()
    {
        return minAspectRatio;
    }

    public void setMinAspectRatio(float minAspectRatio)
    {
        this.minAspectRatio = minAspectRatio;
    }

    public float getMaxAspectRatio()
    {
        return maxAspectRatio;
    }

    public void setMaxAspectRatio(float maxAspectRatio)
    {
        this.maxAspectRatio = maxAspectRatio;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mMeasureSpec.width = widthMeasureSpec;
        mMeasureSpec.height = heightMeasureSpec;
        AspectRatioMeasure.updateMeasureSpec(
            mMeasureSpec,
            mAspectRatio,
            getLayoutParams(),
            getPaddingLeft() + getPaddingRight(),
            getPaddingTop() + getPaddingBottom());
        if (fixedWidth >= 0 && fixedHeight >= 0)
        {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY));
        } else if (aspectRatio > 0)
        {
            float myRatio = clampAspectRatio(aspectRatio);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 1000 at ratio 1 gives height 1000, and with maxWidth 500 the scale is
            // 0.5, giving 500 by 500. The width is the spec's size whatever its mode, so a size of
            // 0 yields 0 by 0.
            int height = (int) Math.ceil(width / myRatio);
            if (height > maxHeight && maxHeight > 0)
            {
                float scale = (float) maxHeight / height;
                height = (int) (scale * height);
                width = (int) (scale * width);
            }
            if (width > maxWidth && maxWidth > 0)
            {
                float scale = (float) maxWidth / width;
                height = (int) (scale * height);
                width = (int) (scale * width);
            }
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
