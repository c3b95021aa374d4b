package ru.quavorio.sovalite.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.view.swipeback.SwipeAnimation;

/**
 * The page stack of one bottom-navigation tab. Every fragment of the stack gets its own container;
 * the top one is shown, and a horizontal swipe to the right drags it away and reveals the one
 * below, animated by swipeStyle. Listeners get the progress (1 = top page in place, 0 = swiped
 * away) and the opening and popping of pages.
 */
public class SwipeBackLayout extends FrameLayout {
    public static SwipeAnimation swipeStyle = SwipeAnimation.TRANSLATE;
    private static final int DURATION = 250;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final Map<Fragment, FrameLayout> containers = new HashMap<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private FragmentManager fragmentManager;
    private Stack<Fragment> fragmentsStack = new Stack<>();
    /**
     * Horizontal offset of the top page: 0 when it is in place, the width when it is gone.
     */
    private int offset;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private boolean dragging;

    public SwipeBackLayout(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    public boolean hasFragmentManager() {
        return fragmentManager != null;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public Stack<Fragment> getFragmentsStack() {
        return fragmentsStack;
    }

    public void setFragmentsStack(Stack<Fragment> fragmentsStack) {
        this.fragmentsStack = fragmentsStack;
        rebuildLayouts();
    }

    /**
     * Puts a container for every fragment of the stack into this layout, in stack order, and adds
     * the fragments that are not added yet.
     */
    public void rebuildLayouts() {
        cancelAnimation();
        offset = 0;
        removeAllViews();
        for (Fragment fragment : fragmentsStack) {
            FrameLayout container = containerFor(fragment);
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            addView(container);
            if (!fragment.isAdded() && fragmentManager != null) {
                fragmentManager.beginTransaction().add(container.getId(), fragment).commitAllowingStateLoss();
            }
        }
        updateVisibility();
        notifyProgress();
    }

    /**
     * Opens a page on top of the current one.
     */
    public void addFragment(Fragment fragment) {
        openFragment(fragment, null);
    }

    /**
     * Opens a page in place of the current one, which is removed once the new one is shown.
     */
    public void replaceFragment(Fragment fragment) {
        openFragment(fragment, fragmentsStack.isEmpty() ? null : fragmentsStack.peek());
    }

    /**
     * Slides the top page away and removes it. The root page of the stack stays.
     */
    public void popFragment() {
        if (fragmentsStack.size() < 2 || animator != null) {
            return;
        }
        animateOffset(getWidth(), this::finishPop);
    }

    /**
     * Removes the top page at once, without an animation.
     */
    public void forcePop() {
        if (fragmentsStack.size() < 2) {
            return;
        }
        cancelAnimation();
        finishPop();
    }

    private void openFragment(Fragment fragment, Fragment replaced) {
        if (animator != null) {
            // Finish the running animation so that its end action still runs.
            animator.end();
        }
        fragmentsStack.push(fragment);
        FrameLayout container = containerFor(fragment);
        addView(container);
        if (fragmentManager != null) {
            fragmentManager.beginTransaction().add(container.getId(), fragment).commitAllowingStateLoss();
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onFragmentAdded(fragment);
            listener.onOpenStart(fragment);
        }
        offset = getWidth();
        updateVisibility();
        animateOffset(0, () -> {
            if (replaced != null) {
                removePage(replaced);
                updateVisibility();
            }
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onOpenEnd(fragment);
            }
        });
    }

    private void finishPop() {
        Fragment popped = fragmentsStack.peek();
        removePage(popped);
        offset = 0;
        updateVisibility();
        notifyProgress();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onFragmentPopped(popped, fragmentsStack.isEmpty() ? null : fragmentsStack.peek());
        }
    }

    private void removePage(Fragment fragment) {
        fragmentsStack.remove(fragment);
        FrameLayout container = containers.remove(fragment);
        if (fragmentManager != null && fragment.isAdded()) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (container != null) {
            removeView(container);
        }
    }

    private FrameLayout containerFor(Fragment fragment) {
        FrameLayout container = containers.get(fragment);
        // A page shown before in the other tab layout keeps the container its view sits in.
        if (container == null && fragment.getView() != null && fragment.getView().getParent() instanceof FrameLayout) {
            container = (FrameLayout) fragment.getView().getParent();
            containers.put(fragment, container);
        }
        if (container == null) {
            container = new FrameLayout(getContext());
            container.setId(View.generateViewId());
            containers.put(fragment, container);
        }
        return container;
    }

    /**
     * The top page is always shown; the one below it only while the top one is moved.
     */
    private void updateVisibility() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            boolean visible = i == count - 1 || (i == count - 2 && (offset > 0 || dragging || animator != null));
            getChildAt(i).setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void applyOffset() {
        int count = getChildCount();
        int width = getWidth();
        int height = getHeight();
        if (count == 0 || width == 0) {
            return;
        }
        swipeStyle.applyProgress(getChildAt(count - 1), 0, 0, width, height, width, height, offset);
        if (count > 1) {
            swipeStyle.applyRestore(getChildAt(count - 2), 0, 0, width, height, width, height, offset);
        }
    }

    private void notifyProgress() {
        float progress = getWidth() == 0 ? 1f : 1f - (float) offset / getWidth();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onSwipeProgress(progress);
        }
    }

    private void setOffset(int offset) {
        this.offset = offset;
        // The swipe styles lay the pages out: only in the window's layout pass (onLayout), which takes up the layout
        // requests that a page makes while it is laid out.
        requestLayout();
        notifyProgress();
    }

    private void animateOffset(int target, Runnable onEnd) {
        cancelAnimation();
        if (getWidth() == 0) {
            // Not laid out yet: nothing to show moving.
            offset = target;
            onEnd.run();
            return;
        }
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> setOffset((int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (!cancelled) {
                    onEnd.run();
                }
                updateVisibility();
            }
        });
        updateVisibility();
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    private boolean canSwipe() {
        return fragmentsStack.size() > 1 && animator == null && swipeStyle.isSwipeEnabled() && AppSettings.isSwipeBack();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = Math.abs(ev.getY() - downY);
                // A rightward move that is mostly horizontal, over a page that cannot itself
                // scroll back to the left, starts the swipe.
                if (dx > touchSlop && dx > dy * 2 && !canScrollLeft(getChildAt(getChildCount() - 1), (int) downX, (int) downY)) {
                    startDrag(ev);
                    return true;
                }
                break;
        }
        return false;
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        downX = ev.getX() - offset;
        velocityTracker = VelocityTracker.obtain();
        updateVisibility();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            // No child took the touch: the same rule as in onInterceptTouchEvent starts the swipe.
            if (!onInterceptTouchEvent(ev)) {
                return canSwipe() && ev.getActionMasked() != MotionEvent.ACTION_UP;
            }
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setOffset((int) Math.max(0, Math.min(getWidth(), ev.getX() - downX)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                dragging = false;
                boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (velocity > minFlingVelocity || (offset > getWidth() / 3 && velocity > -minFlingVelocity));
                if (close) {
                    animateOffset(getWidth(), this::finishPop);
                } else {
                    animateOffset(0, this::updateVisibility);
                }
                break;
        }
        return true;
    }

    private static boolean canScrollLeft(View view, int x, int y) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + group.getScrollX() - child.getLeft();
                int cy = y + group.getScrollY() - child.getTop();
                if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight() && canScrollLeft(child, cx, cy)) {
                    return true;
                }
            }
        }
        return view.canScrollHorizontally(-1);
    }

    public interface SwipeListener {
        /**
         * 1 while the top page is in place, going down to 0 as it is swiped or popped away.
         */
        void onSwipeProgress(float progress);

        void onFragmentAdded(Fragment fragment);

        void onOpenStart(Fragment fragment);

        void onOpenEnd(Fragment fragment);

        void onFragmentPopped(Fragment previous, Fragment current);
    }
}
