package ru.quavorio.sovalite.view.recycler;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider between the rows of a plain list: every row but the last gets one.
 */
public class ListDividerDecoration extends DividerDecoration {
    private RecyclerView.Adapter adapter;

    public ListDividerDecoration(Context context) {
        super();
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        adapter = parent.getAdapter();
        super.onDraw(canvas, parent, state);
    }

    @Override
    protected boolean shouldSkip(int position) {
        return adapter == null || position == adapter.getItemCount() - 1;
    }
}
