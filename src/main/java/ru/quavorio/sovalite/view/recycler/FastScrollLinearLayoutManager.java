package ru.quavorio.sovalite.view.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager whose smooth scroll first jumps to within a few rows of a far
 * target, so scrolling back to the top of a long list takes no longer than a short one.
 */
public class FastScrollLinearLayoutManager extends LinearLayoutManager {
    private static final int SMOOTH_ROWS = 8;

    public FastScrollLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int first = findFirstVisibleItemPosition();
        if (first != RecyclerView.NO_POSITION && Math.abs(first - position) > SMOOTH_ROWS) {
            scrollToPosition(first > position ? position + SMOOTH_ROWS : position - SMOOTH_ROWS);
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
