/*
 * A RelativeLayout list item that can slide a checkbox in from its start edge and mark itself
 * checked with a circular reveal overlay. The constructor adds the checkbox as child 0 and the
 * reveal view as child 1, so the item's own content must be the third child. setExpanded moves an
 * offset between 0 and BOX_SIZE, shifting the checkbox and, if shouldOffset is set, the content.
 * An animated change under a RecyclerView is passed on to each other CheckableItemLayout child
 * with a different element id. Taps go through a GestureDetector: on an expanded item a tap
 * toggles checked, and touches are consumed there instead of reaching the content.
 */
package ru.quavorio.sovalite.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public class CheckableItemLayout extends RelativeLayout {
    /**
     * animating is true while the offset animation runs; taps and further setExpanded calls are
     * dropped until it ends.
     */
    private boolean checked, expanded, swiping, shouldOffset, animating;
    /**
     * currentOffset is the slide distance in pixels, 0 when collapsed and BOX_SIZE when expanded;
     * elementId lets propagation skip this item.
     */
    private int currentOffset, elementId;
    private AppCompatCheckBox checkBox;
    private View revealView;
    /**
     * A tap on a checked item unchecks it and a tap on an expanded, unchecked item checks it, with
     * the reveal centred on the tap point; any other tap falls through to the default handling.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (animating) return true;
            if (checked) {
                setChecked(false, e);
                return true;
            }
            if (expanded) {
                setChecked(true, e);
                return true;
            }
            return super.onSingleTapUp(e);
        }
    });
    /**
     * 32dp in pixels, used both as the checkbox size and as the full slide distance.
     */
    private static final int BOX_SIZE = SVApp.dpToPx(32.0f);

    public CheckableItemLayout(Context context) {
        super(context);
        checkBox = new AppCompatCheckBox(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return false; // prevent from intercepting touch events
            }
        };
        // Raised so the box draws above the content and reveal views.
        checkBox.setTranslationZ(12.0f);
        RelativeLayout.LayoutParams boxParams = new LayoutParams(BOX_SIZE, BOX_SIZE);
        // The negative start margin parks the box just outside the start edge; a translation of
        // BOX_SIZE brings it fully inside.
        boxParams.setMarginStart(-BOX_SIZE);
        boxParams.addRule(CENTER_VERTICAL);
        addView(checkBox, boxParams);
        revealView = new View(getContext());
        revealView.setId(R.id.reveal_view);
        revealView.setBackgroundColor(SVApp.resolveColor(2130968655));
        // Stays hidden until the item is checked.
        revealView.setVisibility(GONE);
        RelativeLayout.LayoutParams revealParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The overlay spans the vertical extent of the child with id item_vertical.
        revealParams.addRule(RelativeLayout.ALIGN_TOP, R.id.item_vertical);
        revealParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.item_vertical);
        addView(revealView, revealParams);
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

    private CheckedChangeListener checkedChangeListener;

    public void setCheckedChangeListener(CheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public void setExpanded(boolean expanded, boolean animated) {
        // start is BOX_SIZE plus the checkbox translation, e.g. a translation of 0 gives start ==
        // BOX_SIZE.
        int start = (int) (BOX_SIZE + checkBox.getTranslationX());
        // By operator precedence, animating alone makes the call return, even for a non-animated
        // call; the other clause only applies to animated calls whose target state already
        // matches.
        if (this.expanded == expanded && animated && ((expanded && start == BOX_SIZE) || (!expanded && start == 0)) || animating)
            return;
        if (animated) {
            // Runs from wherever currentOffset is to the target over 250 ms.
            ValueAnimator animator = ValueAnimator.ofInt(currentOffset, expanded ? BOX_SIZE : 0).setDuration(250);
            animator.addUpdateListener(this::onOffsetAnimated);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    CheckableItemLayout.this.animating = false;
                    // expanded only takes its new value when the animation ends, so during the
                    // slide it still holds the old state.
                    CheckableItemLayout.this.expanded = expanded;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    CheckableItemLayout.this.animating = true;
                }
            });
            animator.start();
        } else {
            // The non-animated path applies the final offset in one step.
            this.expanded = expanded;
            this.currentOffset = expanded ? BOX_SIZE : 0;
            checkBox.setTranslationX(currentOffset);
            // Without shouldOffset the content stays put and the checkbox slides over it.
            getContentView().setTranslationX(shouldOffset ? currentOffset : 0f);
            requestLayout();
        }
        // Only animated changes are propagated, so items rebound without animation do not trigger
        // a cascade.
        if (getParent() instanceof RecyclerView && animated) {
            RecyclerView recyclerView = (RecyclerView) getParent();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child instanceof CheckableItemLayout) {
                    CheckableItemLayout checkableItemLayout = (CheckableItemLayout) child;
                    if (checkableItemLayout.getElementId() != getElementId())
                        checkableItemLayout.setExpanded(expanded, animated);
                }
            }
            // drop cached and pooled views so rebound items pick up the new state
            recyclerView.setItemViewCacheSize(Integer.MIN_VALUE);
            recyclerView.getRecycledViewPool().clear();
            recyclerView.setItemViewCacheSize(2);
        }
    }

    private void onOffsetAnimated(ValueAnimator animator) {
        // The value is an int because the animator was built with ofInt.
        currentOffset = (int) animator.getAnimatedValue();
        checkBox.setTranslationX(currentOffset);
        getContentView().setTranslationX(shouldOffset ? currentOffset : 0f);
        requestLayout();
    }

    public void setChecked(boolean checked, MotionEvent e) {
        // A null event means there is no touch point, so the change is applied instantly with no
        // reveal.
        setCheckedAt(checked, e == null, e != null ? (int) e.getX() : 0, e != null ? (int) e.getY() : 0);
    }

    public void setCheckedAt(boolean checked, boolean instantly, int x, int y) {
        // Repeated calls with the same state do nothing, so the reveal and listener run once per
        // change.
        if (this.checked == checked) return;
        this.checked = checked;
        // Checking a collapsed item first slides the checkbox in, and through propagation expands
        // its siblings too.
        if (checked && !expanded) setExpanded(true, true);
        checkBox.setChecked(checked);
        if (!instantly && getParent() != null) {
            // The larger side of the view, e.g. 1080 for a 1080x160 item.
            int finalRadius = Math.max(getMeasuredHeight(), getMeasuredWidth());
            Animator reveal;
            try {
                // Checking grows the circle from 0 to finalRadius around (x, y); unchecking
                // shrinks it back to 0.
                reveal = ViewAnimationUtils.createCircularReveal(revealView, x, y, checked ? 0 : finalRadius, checked ? finalRadius : 0).setDuration(250);
            } catch (Exception e) {
                revealView.setVisibility(checked ? VISIBLE : GONE);
                return;
            }
            reveal.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    revealView.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only an uncheck hides the overlay; after a check it stays visible.
                    if (!checked) revealView.setVisibility(GONE);
                }
            });
            reveal.start();
            // The listener is only called on this animated path, not on instant changes.
            if (checkedChangeListener != null) checkedChangeListener.onCheckedChanged(this, checked);
        } else {
            revealView.setVisibility(checked ? VISIBLE : GONE);
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ev.getAction();
        // While swiping, every event is consumed; an up or cancel ends the swipe and lets the
        // parent list scroll again.
        if (swiping) {
            int maskedAction = ev.getAction() & MotionEvent.ACTION_MASK;
            if (maskedAction == MotionEvent.ACTION_CANCEL || maskedAction == MotionEvent.ACTION_UP) {
                swiping = false;
                if (getParent() instanceof RecyclerView) {
                    ((SLRecyclerView) getParent()).setDisableScroll(false);
                }
            }
            return true;
        } else {
            // The detector sees every non-swipe event; an expanded item then consumes it so its
            // children get no touches.
            gestureDetector.onTouchEvent(ev);
            if (expanded) return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // the content view is added after the checkbox and the reveal view
    private View getContentView() {
        return getChildAt(2);
    }

    /**
     * Called after an animated change of the checked state.
     */
    public interface CheckedChangeListener {
        void onCheckedChanged(CheckableItemLayout layout, boolean isChecked);
    }
}
