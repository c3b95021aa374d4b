/*
 * A Fresco SimpleDraweeView that decides its own measured size. onMeasure picks the first of three
 * modes that applies. The first is an exact width and height from setFixedSize or the size
 * callback. The second takes the parent's width and derives the height from the stored aspect
 * ratio, clamped between a minimum and maximum and then shrunk to fit maxHeight and maxWidth. The
 * third falls back to the parent class's normal measuring.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.view.SimpleDraweeView;

import unnamed.AttachmentGridLayout;

public class DraweeImageView extends SimpleDraweeView implements AttachmentGridLayout.SizeListener
{
    public static final float MIN_ASPECT_RATIO = 0.3f;
    public static final float MAX_ASPECT_RATIO = 3.33f;
    private float minAspectRatio = MIN_ASPECT_RATIO;
    private float maxAspectRatio = MAX_ASPECT_RATIO;
    /**
     * 0, the start value, means no ratio is set, which sends onMeasure to the parent class's
     * measuring.
     */
    private float aspectRatio = 0.0f;
    private int maxHeight;
    private int maxWidth;
    /**
     * -1 marks the fixed size as unset; onMeasure uses the fixed size only when both values are 0
     * or more.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private boolean hasOverlappingRendering = true;

    public DraweeImageView(Context context)
    {
        this(context, null);
    }

    public DraweeImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DraweeImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs)
    {
        GenericDraweeHierarchyBuilder builder = GenericDraweeHierarchyInflater.inflateBuilder(context, attrs);
        // New images fade in over 300 ms. The aspect ratio from the layout attributes is applied
        // before the hierarchy is built and set.
        builder.setFadeDuration(300);
        setAspectRatio(builder.getDesiredAspectRatio());
        setHierarchy(builder.build());
    }

    public void setAspectRatio(float width, float height)
    {
        // A zero side gives no usable ratio, so the call is ignored and the previous ratio stays.
        // For example, (16, 9) stores about 1.78.
        if (width == 0 || height == 0)
        {
            return;
        }
        // Goes to the single-argument setAspectRatio, which keeps the ratio here and in the drawee.
        setAspectRatio(width / height);
    }

    @Override
    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
        super.setAspectRatio(aspectRatio);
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
        // Passing (-1, -1) clears the fixed size and returns measuring to the aspect-ratio path.
        // requestLayout makes the new size take effect on the next pass.
        fixedWidth = w;
        fixedHeight = h;
        requestLayout();
    }

    @Override
    public void onSizeChanged(int height, int width)
    {
        // The callback passes height first, and it is reordered here into setFixedSize's
        // width-first order.
        setFixedSize(width, height);
    }

    public void setFixedSize(int size)
    {
        setFixedSize(size, size);
    }

    @Override
    public void setMaxHeight(int maxHeight)
    {
        super.setMaxHeight(maxHeight);
        // A copy is kept because onMeasure compares against it; 0 or less means no limit there.
        this.maxHeight = maxHeight;
    }

    @Override
    public void setMaxWidth(int maxWidth)
    {
        super.setMaxWidth(maxWidth);
        this.maxWidth = maxWidth;
    }

    public float getAspectRatio()
    {
        return aspectRatio;
    }

    private float clampAspectRatio(float aspectRatio)
    {
        // Keeps the ratio within the min and max bounds. With the defaults, 5 becomes 3.33 and 0.1
        // becomes 0.3.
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

    @Override
    public boolean hasOverlappingRendering()
    {
        return hasOverlappingRendering;
    }

    public void setHasOverlappingRendering(boolean has)
    {
        // This only changes the value returned to View's query; nothing is redrawn here.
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
        if (fixedWidth >= 0 && fixedHeight >= 0)
        {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY));
        } else if (aspectRatio > 0)
        {
            float myRatio = clampAspectRatio(aspectRatio);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // ceil rounds the height up, so width 600 at ratio 0.5 gives 1200. With maxHeight 900
            // the scale is 0.75, giving 450 by 900. The maxWidth check then runs on that
            // already-shrunk width.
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
