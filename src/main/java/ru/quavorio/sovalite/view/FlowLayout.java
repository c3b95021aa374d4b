/*
 * Lays out children left to right in rows, wrapping when the next child would pass the available
 * width by more than spacing, with per-child margins, forced line breaks, centred items and
 * vertically stacked items taken from FlowLayoutParams. onMeasure measures each child, records the
 * height of every row it closes in lineHeights and sets the view size; onLayout walks the children
 * again and moves down by those stored heights at each wrap, so it depends on a measure pass over
 * the same children. Entries in pendingParams beyond the child count are sized from their params
 * alone.
 */
package ru.quavorio.sovalite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Vector;

import ru.quavorio.sovalite.SVApp;

public class FlowLayout extends ViewGroup {
    /**
     * Pixels by which a row may overrun the available width before the next child wraps; both
     * passes use it.
     */
    public int spacing = SVApp.dpToPx(5);

    private int gap = 0;

    private Vector<Integer> lineHeights = new Vector<>();
    private List<FlowLayoutParams> pendingParams;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sums only rows closed by a wrap in the last measure; the row still open at the end is not in
     * lineHeights.
     */
    public int getFullHeight() {
        int h = 0;
        for (Integer lineHeight : lineHeights) {
            h += lineHeight;
        }
        return h;
    }

    @SuppressLint("Assert")
    @Override
    public void onMeasure(int sizeSpecWidth, int sizeSpecHeight) {
        assert (MeasureSpec.getMode(sizeSpecWidth) != MeasureSpec.UNSPECIFIED);
        final int sizeWidth = MeasureSpec.getSize(sizeSpecWidth) - getPaddingLeft() - getPaddingRight();
        int sizeHeight = MeasureSpec.getSize(sizeSpecHeight) - getPaddingTop() - getPaddingBottom();
        final int count = getChildCount();
        int maxWidth = 0;

        int height = getPaddingTop();

        int currentWidth = getPaddingLeft();
        int currentHeight = 0;

        boolean newLine = false;

        final int childHeightMeasureSpec;
        // Children get the remaining height as a limit only under AT_MOST; under EXACTLY or
        // UNSPECIFIED their height is unconstrained.
        if (MeasureSpec.getMode(sizeSpecHeight) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        lineHeights.clear();

        for (int i = 0; i < Math.max(count, pendingParams == null ? 0 : pendingParams.size()); i++) {
            View child = getChildAt(i);
            if ((child != null) && (child.getVisibility() == GONE)) {
                continue;
            }

            // Without a child view, the pending params alone describe the item
            LayoutParams et = child != null ? child.getLayoutParams() : pendingParams.get(i);
            FlowLayout.FlowLayoutParams lp = (FlowLayoutParams) et;

            // MATCH_PARENT in desiredWidth fills the width exactly, a positive desiredWidth is
            // exact, and anything else lets the child choose up to the full width.
            if (lp.desiredWidth == LayoutParams.MATCH_PARENT && child != null) {
                int widthSize = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
                child.measure(widthSize, childHeightMeasureSpec);
            } else if (child != null) {
                int widthMeasureSpec;
                if (lp.desiredWidth > 0) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.desiredWidth, MeasureSpec.EXACTLY);
                } else {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.AT_MOST);
                }
                child.measure(widthMeasureSpec, childHeightMeasureSpec);
            }

            // A positive desired size overrides the measured one; a params-only entry without one
            // takes the full width and a height of 0.
            int childWidth = lp.desiredWidth <= 0 ? (child != null ? child.getMeasuredWidth() : sizeWidth) : lp.desiredWidth;
            int childHeight = lp.desiredHeight <= 0 ? (child != null ? child.getMeasuredHeight() : 0) : lp.desiredHeight;

            // E.g. with sizeWidth 300 and spacing 10, a 55 px child at currentWidth 250 stays (305
            // is not over 310) but a 65 px one wraps (315); newLine on the previous item wraps
            // regardless.
            if (newLine || currentWidth + childWidth > sizeWidth + spacing) {
                currentWidth = getPaddingLeft();
                height += Math.max(currentHeight, 0);
                lineHeights.add(Math.max(currentHeight, 0));
                currentHeight = 0;
            }

            // Row height is the tallest child plus its vertical margin; a vertical item also adds
            // its height to the running total without moving across.
            currentHeight = Math.max(currentHeight, childHeight + lp.verticalMargin);
            if (lp.vertical) {
                height += lp.verticalMargin + childHeight;
                maxWidth = Math.max(maxWidth, childWidth + currentWidth);
            } else {
                currentWidth += childWidth + lp.horizontalMargin;
            }
            newLine = lp.newLine;
            maxWidth = Math.max(maxWidth, currentWidth - lp.horizontalMargin);
        }
        // Unspecified height takes the sum of all rows including the open one; under AT_MOST that
        // sum is used only while it is below the limit, else the limit stays; under EXACTLY the
        // spec size minus padding stands.
        if (MeasureSpec.getMode(sizeSpecHeight) == MeasureSpec.UNSPECIFIED) {
            sizeHeight = Math.max(currentHeight, 0);
            for (Integer lineHeight : lineHeights) {
                sizeHeight += lineHeight;
            }
        } else if (MeasureSpec.getMode(sizeSpecHeight) == MeasureSpec.AT_MOST) {
            if (height + currentHeight < sizeHeight) {
                int heightSum = Math.max(currentHeight, 0);
                for (Integer lineHeight : lineHeights) {
                    heightSum += lineHeight;
                }
                sizeHeight = heightSum;
            }
        }

        if (MeasureSpec.getMode(sizeSpecWidth) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(sizeWidth, sizeHeight);
        } else {
            setMeasuredDimension(maxWidth, sizeHeight);
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(SVApp.dpToPx(2), SVApp.dpToPx(2));
    }

    @Override
    public boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FlowLayoutParams;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        final int width = r - l;

        int currentWidth = getPaddingLeft();
        int currentHeight = getPaddingTop();

        boolean newLine = false;
        boolean positionOnTop = false;
        int lastHeight = 0;

        int row = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

                int childWidth = lp.desiredWidth <= 0 ? child.getMeasuredWidth() : lp.desiredWidth;
                int childHeight = lp.desiredHeight <= 0 ? child.getMeasuredHeight() : lp.desiredHeight;

                // A horizontal item after a vertical stack returns to lastHeight, the top where
                // the stack began.
                if (!lp.vertical && positionOnTop) {
                    currentHeight = lastHeight;
                }
                if (newLine || currentWidth + childWidth > spacing + width) {
                    currentWidth = getPaddingLeft();
                    // Each wrap adds the height onMeasure recorded for the row being closed, read
                    // in the same order.
                    currentHeight += lineHeights.elementAt(row++);
                }

                if (lp.centered) {
                    currentWidth = getWidth() / 2 - childWidth / 2;
                }

                child.layout(currentWidth, currentHeight, currentWidth + childWidth, currentHeight + childHeight);

                if (lp.vertical) {
                    // Only the first item of a run of vertical items records the run's top in
                    // lastHeight; later ones stack below by their height plus vertical margin.
                    if (!positionOnTop) {
                        positionOnTop = true;
                        lastHeight = currentHeight;
                    }
                    currentHeight += lp.verticalMargin + childHeight;
                } else {
                    currentWidth += lp.horizontalMargin + childWidth;
                    positionOnTop = false;
                }

                newLine = lp.newLine;
            }
        }
    }

    public static class FlowLayoutParams extends LayoutParams {
        public boolean newLine;
        public boolean centered;
        public boolean vertical;
        public int desiredHeight;
        public int desiredWidth;
        public int horizontalMargin;
        public int verticalMargin;

        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
            // Base width and height are 0; sizing comes from desiredWidth and desiredHeight, where
            // 0 or less means the child's measured size.
            super(0, 0);
            this.horizontalMargin = horizontalSpacing;
            this.verticalMargin = verticalSpacing;
        }

        public FlowLayoutParams() {
            super(0, 0);
        }

        public static FlowLayoutParams defaultParams() {
            return new FlowLayoutParams(SVApp.dpToPx(2), SVApp.dpToPx(2));
        }
    }
}
