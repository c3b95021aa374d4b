/*
 * Stand-in for the OverscrollViewPager library (package com.github.iamjiex), which no package
 * registry serves. Only the members this app calls. It wraps the app's SLViewPager: dragging past
 * the first or the last page moves the pager with resistance and springs it back on release, and
 * the listener is told when such a drag starts (true) and ends (false).
 */
package com.github.iamjiex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.quavorio.sovalite.view.SLViewPager;

public class OverscrollViewPager extends FrameLayout {
    private final SLViewPager pager;
    private final int touchSlop;
    private OverscrollListener listener;
    private float downX;
    private boolean overscrolling;

    public OverscrollViewPager(Context context) {
        this(context, null);
    }

    public OverscrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pager = new SLViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getOverscrollView() {
        return pager;
    }

    public void setListener(OverscrollListener listener) {
        this.listener = listener;
    }

    private boolean atEdge(float dx) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        return (dx > 0 && pager.getCurrentItem() == 0) || (dx < 0 && pager.getCurrentItem() == adapter.getCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && atEdge(dx)) {
                    setOverscrolling(true);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!overscrolling) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                pager.setTranslationX(atEdge(dx) ? dx / 3f : 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pager.animate().translationX(0).setDuration(200).start();
                setOverscrolling(false);
                break;
        }
        return true;
    }

    private void setOverscrolling(boolean overscrolling) {
        if (this.overscrolling != overscrolling) {
            this.overscrolling = overscrolling;
            if (listener != null) {
                listener.onOverscroll(overscrolling);
            }
        }
    }

    public interface OverscrollListener {
        void onOverscroll(boolean active);
    }
}
