package ru.quavorio.sovalite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The player's control overlay: show() reveals the controls and hides them again after three
 * seconds; a tap while they are hidden shows them, a tap on the free area while shown hides them.
 */
public class VideoOverlayFrameLayout extends FrameLayout {
    private final Runnable hideTask = this::hide;
    private boolean shown = true;

    public VideoOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        shown = true;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setVisibility(VISIBLE);
        removeCallbacks(hideTask);
        postDelayed(hideTask, 3000);
    }

    private void hide() {
        shown = false;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setVisibility(INVISIBLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch on the shown controls keeps them on screen for another three seconds; while
        // they are hidden, the touch is taken here.
        if (shown) {
            removeCallbacks(hideTask);
            postDelayed(hideTask, 3000);
        }
        return !shown;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (shown) {
                removeCallbacks(hideTask);
                hide();
            } else show();
        }
        return true;
    }
}
