/*
 * A FrameLayout that forwards each transition callback to every child implementing Transitionable
 * and stores a gravity that picks which axis to measure. getChildMaxSize returns the largest child
 * size along that axis. For that size it uses a child's preferred size when the child implements
 * Measurable and its measured size otherwise.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class GravityFrameLayout<T> extends FrameLayout implements Transitionable<T> {
    private int gravity;

    @Override
    public void applyState(Transition<T> state, float value) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children that are not Transitionable are skipped, and the cast is unchecked, so each
            // such child is assumed to use the same state type T.
            if (child instanceof Transitionable<?>)
                ((Transitionable<T>) child).applyState(state, value);
        }
    }

    @Override
    public void applyTransition(T fromState, T toState, float value) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Transitionable<?>)
                ((Transitionable<T>) child).applyTransition(fromState, toState, value);
        }
    }

    @Override
    public void applySwap(T fromState, T toState) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Transitionable<?>)
                ((Transitionable<T>) child).applySwap(fromState, toState);
        }
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getGravity() {
        return gravity;
    }

    public int getChildMaxSize() {
        int size = 0;
        // Only a gravity exactly equal to START or END compares widths; any other value, including
        // combined flags such as START | TOP, compares heights.
        boolean width = getGravity() == Gravity.START || getGravity() == Gravity.END;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Measurable) {
                Measurable measurable = (Measurable) child;
                size = Math.max(width ? measurable.getPreferredWidth() : measurable.getPreferredHeight(), size);
            } else
                size = Math.max(width ? child.getMeasuredWidth() : child.getMeasuredHeight(), size);
        }
        return size;
    }

    protected GravityFrameLayout(Context context) {
        super(context);
    }

    public interface Measurable {
        int getPreferredWidth();

        int getPreferredHeight();
    }
}
