package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.BlurViewFacade;

/**
 * A BlurView with a flag to keep blur off and an option to swallow touches.
 */
public class SLBlurView extends BlurView {
    private boolean blurDisabled = false;
    private boolean touchDisabled;

    @SuppressWarnings("unused")
    public SLBlurView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public SLBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public SLBlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * отключить блюр всегда
     */
    public void setDisableBlurForce(boolean val) {
        // The flag is read only inside the override of setupWith below. Set it before that call for it to
        // have an effect.
        blurDisabled = val;
    }

    @Override
    public BlurViewFacade setupWith(ViewGroup rootView) {
        BlurViewFacade ret = super.setupWith(rootView);
        if (blurDisabled) ret.setBlurEnabled(false);
        return ret;
    }

    public void setTouchDisabled(boolean disabled) {
        touchDisabled = disabled;
    }

    /**
     * With touches disabled, every touch is reported as handled, so none fall through to views
     * behind.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event) || touchDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // не позволяет блюру перехватывать нажатия, чтобы тыкать элементы внутри. Например списки, кнопки и так далее.
        Rect hitRect = new Rect();
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).getHitRect(hitRect);
            // Event coordinates and child hit rects are both in this view's space, so they can be
            // compared directly.
            if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                return false;
            }
        }
        // при отключённых касаниях перехватываем всё остальное
        return touchDisabled || super.onInterceptTouchEvent(ev);
    }
}
