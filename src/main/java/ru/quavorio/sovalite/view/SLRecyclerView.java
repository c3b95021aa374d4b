package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class SLRecyclerView extends RecyclerView {
    public SLRecyclerView(Context context) {
        super(context);
    }

    public SLRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SLRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean scrollDisabled = false;

    /**
     * While scrolling is disabled, touches are never intercepted, so children keep every gesture.
     * The list's own touch handling is skipped as well, so it does not scroll.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollDisabled)
            return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollDisabled)
            return false;
        return super.onTouchEvent(event);
    }

    public void setDisableScroll(boolean disable) {
        scrollDisabled = disable;
    }
}
