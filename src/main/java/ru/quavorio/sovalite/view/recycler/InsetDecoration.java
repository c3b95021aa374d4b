/*
 * Gives the first mSpanCount items a top offset and the items from a computed start near the end a
 * bottom offset.
 */
package ru.quavorio.sovalite.view.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class InsetDecoration extends RecyclerView.ItemDecoration {

    private int mTopPadding;
    private int mBottomPadding;
    private int mSpanCount;
    private int mSpanCountBottom;

    public InsetDecoration(int top, int bottom, int spanCount, int spanCountBottom) {
        mTopPadding = top;
        mBottomPadding = bottom;
        mSpanCount = spanCount;
        mSpanCountBottom = spanCountBottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int childPosition = parent.getChildAdapterPosition(view);
        // With 10 items and mSpanCountBottom 3, the bottom span count is 9 % 3 = 0, so positions
        // from 9 get the bottom padding. With 11 items it is 1, so positions 9 and 10 get it.
        outRect.set(0, childPosition < mSpanCount ? mTopPadding : 0, 0, childPosition >= (parent.getAdapter().getItemCount() - getBottomSpanCount(parent) - 1) ? mBottomPadding : 0);
    }

    private int getBottomSpanCount(RecyclerView parent) {
        return (parent.getAdapter().getItemCount() - 1) % mSpanCountBottom;
    }
}
