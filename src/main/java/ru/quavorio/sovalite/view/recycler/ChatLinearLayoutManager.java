/*
 * A plain LinearLayoutManager with a nested smooth scroller that stops with the target row at the
 * list's top, shifted by a fixed number of pixels.
 */
package ru.quavorio.sovalite.view.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;

public class ChatLinearLayoutManager extends LinearLayoutManager {
    public ChatLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Smooth scroller that brings the target row to the top of the list, offset pixels below it.
     */
    public static class ChatSmoothScroller extends LinearSmoothScroller {
        private final int offset;

        public ChatSmoothScroller(Context context, int offset) {
            super(context);
            this.offset = offset;
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Under SNAP_TO_START the base value is boxStart - viewStart, which puts the row's top
            // at the list's top. Adding offset leaves the row that many pixels lower: a row at 500
            // with top 0 and offset 24 gives -476.
            return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference) + offset;
        }
    }
}
