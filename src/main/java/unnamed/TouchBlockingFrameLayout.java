/*
 * A frame layout that passes no touches to its children and lets its child take whatever height it
 * needs.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TouchBlockingFrameLayout extends FrameLayout {
    public TouchBlockingFrameLayout(Context context) {
        super(context);
    }

    public View getWrappedView() {
        // Returns null when the layout is empty.
        return getChildCount() != 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false lets no touch event reach the children and leaves every event
        // unconsumed.
        return false;
    }

    // Height is measured without constraint
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
}
