/*
 * A list-row container that adds multi-select behaviour: a checkbox placed off the start edge
 * slides in when selection mode turns on, and an overlay view is revealed in a circle from the
 * touch point when the row is selected. Every touch passes through dispatchTouchEvent into a
 * GestureDetector. A long press toggles selection and cancels the children's gesture, and a tap
 * toggles selection once the mode is on. setSelected turns the mode on when needed. An animated
 * setSelectionEnabled spreads the change to sibling rows in the parent list, which the long-press
 * path requires to be an SLRecyclerView.
 */
package ru.quavorio.sovalite.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class MultiSelElementLayout extends RelativeLayout {
    /**
     * Current horizontal shift of the checkbox (and optionally the content) in px: 0 when hidden,
     * CHECKBOX_SIZE when shown. The animator starts from it, so reversing mid-slide does not jump.
     */
    private int mCurrentOffset;
    /**
     * When false, only the checkbox slides and the content view stays at translation 0.
     */
    private boolean shouldOffset;

    private static final int ANIMATION_DURATION = 250;
    private static final int CHECKBOX_SIZE = SVApp.dpToPx(32);
    private static final int LONGCLICK_DURATION = 500;

    /**
     * animatingNow is set only by the selection-mode slide and blocks taps and further
     * setSelectionEnabled calls while it runs. longPress marks a gesture already consumed by a
     * long press until its UP or CANCEL.
     */
    private boolean animatingNow,
            selected,
            selectionEnabled,
            longPress;
    /**
     * elementId is what sibling propagation compares, so a row sharing this row's id is skipped as
     * if it were this row.
     */
    private int elementId, touchSlop;
    private OnCheckedChangeListener checkedChangeListener;
    private View bgReveal;
    private AppCompatCheckBox checkBox;
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            SLRecyclerView parent = (SLRecyclerView) getParent();
            // A long press is ignored while the list is scrolling, so a press that turned into a
            // drag or fling never toggles selection.
            if (parent != null && parent.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                setSelected(!selected, false, (int) e.getX(), (int) e.getY());
                longPress = true;
                // The CANCEL copy goes through the superclass dispatch, skipping this class's
                // override and its detector, so that children drop their pressed or click state.
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                MultiSelElementLayout.super.dispatchTouchEvent(cancel);
                cancel.recycle();
                // Scrolling stays disabled until dispatchTouchEvent sees UP or CANCEL with
                // longPress set.
                parent.setDisableScroll(true);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (animatingNow)
                return true;
            // A tap always deselects a selected row, but selects only in selection mode. Otherwise
            // it returns the default so the children's own click handling proceeds.
            if (selected) {
                setSelected(false, e);
                return true;
            } else if (selectionEnabled) {
                setSelected(true, e);
                return true;
            }
            return super.onSingleTapUp(e);
        }
    });

    public MultiSelElementLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Returning false from dispatchTouchEvent keeps the checkbox inert to touches, so its
        // state changes only through setSelected.
        checkBox = new AppCompatCheckBox(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return false;
            }
        };
        checkBox.setTranslationZ(12.f);
        RelativeLayout.LayoutParams lp = new LayoutParams(CHECKBOX_SIZE, CHECKBOX_SIZE);
        // A negative start margin equal to its own size puts the checkbox fully past the start
        // edge, and a translationX of CHECKBOX_SIZE brings it exactly into view.
        lp.setMarginStart(-CHECKBOX_SIZE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(checkBox, lp);
        bgReveal = new View(getContext());
        bgReveal.setId(R.id.background_reveal);
        bgReveal.setBackgroundColor(SVApp.resolveColor(R.attr.bgReveal));
        bgReveal.setVisibility(View.GONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The overlay spans the vertical extent of the sibling with id swipe_msg_layout rather
        // than the whole row.
        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.swipe_msg_layout);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.swipe_msg_layout);
        addView(bgReveal, lp);
    }

    /**
     * Same setup as the single-argument constructor; the three constructors must stay identical,
     * or getContentView's index breaks.
     */
    public MultiSelElementLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        checkBox = new AppCompatCheckBox(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return false;
            }
        };
        checkBox.setTranslationZ(12.f);
        RelativeLayout.LayoutParams lp = new LayoutParams(CHECKBOX_SIZE, CHECKBOX_SIZE);
        lp.setMarginStart(-CHECKBOX_SIZE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(checkBox, lp);
        bgReveal = new View(getContext());
        bgReveal.setId(R.id.background_reveal);
        bgReveal.setBackgroundColor(SVApp.resolveColor(R.attr.bgReveal));
        bgReveal.setVisibility(View.GONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.swipe_msg_layout);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.swipe_msg_layout);
        addView(bgReveal, lp);
    }

    public MultiSelElementLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        checkBox = new AppCompatCheckBox(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return false;
            }
        };
        checkBox.setTranslationZ(12.f);
        RelativeLayout.LayoutParams lp = new LayoutParams(CHECKBOX_SIZE, CHECKBOX_SIZE);
        lp.setMarginStart(-CHECKBOX_SIZE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(checkBox, lp);
        bgReveal = new View(getContext());
        bgReveal.setId(R.id.background_reveal);
        bgReveal.setBackgroundColor(SVApp.resolveColor(R.attr.bgReveal));
        bgReveal.setVisibility(View.GONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_TOP, R.id.swipe_msg_layout);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.swipe_msg_layout);
        addView(bgReveal, lp);
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public int getElementId() {
        return elementId;
    }

    public void setShouldOffset(boolean shouldOffset) {
        this.shouldOffset = shouldOffset;
    }

    public void setCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) { // To update touchSlop value on configuration change
        super.onConfigurationChanged(newConfig);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setSelectionEnabled(boolean enabled, boolean animated) {
        int trX = (int) (CHECKBOX_SIZE + checkBox.getTranslationX());
        // Nothing runs while a slide is in progress. A non-animated call always reapplies the
        // state, even when it is unchanged.
        if ((selectionEnabled != enabled || !animated || (enabled && trX != CHECKBOX_SIZE) || (!enabled && trX != 0)) && !animatingNow) {
            if (animated) {
                // selectionEnabled is committed only when the animation ends, so during the slide
                // the old value still decides whether dispatchTouchEvent swallows touches.
                ValueAnimator animator = ValueAnimator.ofInt(mCurrentOffset, enabled ? CHECKBOX_SIZE : 0).setDuration(ANIMATION_DURATION);
                animator.addUpdateListener(animation -> {
                    mCurrentOffset = (int) animation.getAnimatedValue();
                    checkBox.setTranslationX(mCurrentOffset);
                    getContentView().setTranslationX(shouldOffset ? mCurrentOffset : 0);
                    requestLayout();
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatingNow = false;
                        selectionEnabled = enabled;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        animatingNow = true;
                    }
                });
                animator.start();
            } else {
                this.selectionEnabled = enabled;
                mCurrentOffset = !enabled ? 0 : CHECKBOX_SIZE;
                checkBox.setTranslationX(mCurrentOffset);
                getContentView().setTranslationX(shouldOffset ? mCurrentOffset : 0);
                requestLayout();
            }
            // Only animated calls spread to siblings. The recursion ends because each row starts
            // its animator, which sets animatingNow, before it reaches this loop, so rows that are
            // already sliding ignore the nested call.
            if (getParent() instanceof RecyclerView && animated) {
                RecyclerView parent = (RecyclerView) getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View v = parent.getChildAt(i);
                    if (v instanceof MultiSelElementLayout) {
                        MultiSelElementLayout s = (MultiSelElementLayout) v;
                        if (s.getElementId() != this.getElementId())
                            s.setSelectionEnabled(enabled, animated);
                    }
                }
                // Shrinking the view cache, clearing the pool and then restoring a cache size of 2
                // discards rows that are not current children. The loop cannot reach those rows,
                // so discarding them stops them coming back with the old offset.
                parent.setItemViewCacheSize(Integer.MIN_VALUE);
                parent.getRecycledViewPool().clear();
                parent.setItemViewCacheSize(2);
            }
        }
    }

    public void setSelected(boolean selected, @Nullable MotionEvent event) {
        // A null event means no animation, with the reveal origin at 0,0.
        setSelected(selected, event == null, event != null ? (int) event.getX() : 0, event != null ? (int) event.getY() : 0);
    }

    public void setSelected(boolean selected, boolean noAnim, int x, int y) {
        if (this.selected != selected) {
            this.selected = selected;
            // Selecting while selection mode is off first turns it on with animation, which also
            // reaches every sibling.
            if (selected && !selectionEnabled) {
                setSelectionEnabled(true, true);
            }
            checkBox.setChecked(selected);
            if (noAnim || getParent() == null) {
                bgReveal.setVisibility(selected ? View.VISIBLE : View.GONE);
            } else {
                // The reveal radius is the larger measured side; for example, a 1080x200 row gives
                // 1080.
                int radius = Math.max(getMeasuredHeight(), getMeasuredWidth());
                Animator anim;
                try {
                    anim = ViewAnimationUtils.createCircularReveal(bgReveal, x, y, selected ? 0 : radius, selected ? radius : 0).setDuration(ANIMATION_DURATION);
                } catch (Exception e) {
                    // If creating the reveal fails, the overlay is switched without animation, and
                    // the method returns before the listener call and invalidate.
                    bgReveal.setVisibility(selected ? View.VISIBLE : View.GONE);
                    return;
                }
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The overlay is shown at start so a growing circle is visible. On
                        // deselect it stays until the shrink finishes and is hidden in
                        // onAnimationEnd.
                        bgReveal.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!selected) bgReveal.setVisibility(View.GONE);
                    }
                });
                anim.start();
                if (checkedChangeListener != null)
                    checkedChangeListener.onCheckedChanged(this, selected);
            }
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Once a long press has fired, every later event of that gesture is consumed, and UP or
        // CANCEL turns parent scrolling back on.
        if (longPress) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    longPress = false;
                    if (getParent() instanceof RecyclerView)
                        ((SLRecyclerView) getParent()).setDisableScroll(false);
                    break;
            }
            return true;
        }
        gestureDetector.onTouchEvent(ev);
        // In selection mode, children never receive touches; the detector alone handles taps and
        // long presses.
        if (selectionEnabled)
            return true;
        return super.dispatchTouchEvent(ev);
    }

    private View getContentView() {
        // Children 0 and 1 are the checkbox and overlay added in the constructor, so index 2 is
        // the first child added afterwards, such as the first one from XML.
        return getChildAt(2);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MultiSelElementLayout view, boolean checked);
    }
}
