/*
 * A FrameLayout that can be frozen into a still picture. While frozen, it drops invalidation and
 * layout requests from itself and its children. Its draw renders the children once into a bitmap
 * and from then on repaints only that bitmap. Unfreezing discards the bitmap so the next draw is
 * live again. It consumes every touch that reaches it, whether frozen or not.
 */
package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FreezableFrameLayout extends FrameLayout
{
    private boolean isLayoutFrozen = false;

    /**
     * Created lazily on the first draw after freezing, at the view's size at that moment; it is
     * null whenever the layout is not frozen.
     */
    private Bitmap snapshot;

    public FreezableFrameLayout(@NonNull Context context)
    {
        super(context);
    }

    public FreezableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FreezableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public FreezableFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void invalidate()
    {
        if (!isLayoutFrozen)
            super.invalidate();
    }

    @Override
    public void requestLayout()
    {
        if (!isLayoutFrozen)
            super.requestLayout();
    }

    @Override
    public void onDescendantInvalidated(@NonNull View child, @NonNull View target)
    {
        if (!isLayoutFrozen)
            super.onDescendantInvalidated(child, target);
    }

    @Override
    public void postInvalidateOnAnimation()
    {
        if (!isLayoutFrozen)
            super.postInvalidateOnAnimation();
    }

    @Override
    public boolean isHardwareAccelerated()
    {
        // Always reported as hardware accelerated while frozen
        return isLayoutFrozen || super.isHardwareAccelerated();
    }

    public void setLayoutFrozen(boolean layoutFrozen)
    {
        if (!layoutFrozen)
            snapshot = null;
        // Unfreezing requests no redraw, so the snapshot stays on screen until something else
        // invalidates. Freezing again while already frozen keeps the first snapshot.
        isLayoutFrozen = layoutFrozen;
    }

    private Paint snapshotPaint = new Paint();

    @Override
    public void draw(Canvas canvas)
    {
        if (isLayoutFrozen)
        {
            if (snapshot == null)
            {
                // This needs a laid-out view, because Bitmap.createBitmap rejects a zero width or
                // height, so freeze only after layout.
                snapshot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                super.draw(new Canvas(snapshot));
            }
            canvas.drawBitmap(snapshot, 0, 0, snapshotPaint);
        } else
        {
            super.draw(canvas);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Consume all touch events
        return true;
    }
}
