/*
 * Paints dividers beneath the rows in onDraw for each attached child that has an adapter position
 * and that the subclass hooks allow. The line is at least 1px high and takes its colour from the
 * theme's colorDivider attribute.
 */
package ru.quavorio.sovalite.view.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * Draws a thin line under each row (or over it, when isDividerOnTop() is true) for which
 * shouldDrawDivider() is true; by default that is every row that shouldSkip() does not exclude.
 */
public abstract class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    /**
     * Half a dp, but never under one pixel, so the line does not vanish on low densities.
     */
    private final int height = Math.max(1, SVApp.dpToPx(0.5f));

    public DividerDecoration() {
        paint.setColor(SVApp.resolveColor(R.attr.colorDivider));
    }

    protected boolean shouldSkip(int position) {
        return false;
    }

    protected boolean shouldDrawDivider(int position) {
        return !shouldSkip(position);
    }

    public boolean isDividerOnTop() {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Rows being removed or not yet bound report NO_POSITION and get no divider.
            if (position == RecyclerView.NO_POSITION || !shouldDrawDivider(position)) {
                continue;
            }
            // Adding translationY and copying the child's alpha make the line follow rows while
            // item animations move or fade them.
            float top = (isDividerOnTop() ? child.getTop() : child.getBottom() - height) + child.getTranslationY();
            paint.setAlpha((int) (255 * child.getAlpha()));
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
