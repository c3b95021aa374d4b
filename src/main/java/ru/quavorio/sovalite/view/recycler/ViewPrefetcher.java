package ru.quavorio.sovalite.view.recycler;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Fills a shared RecycledViewPool with ready-made holders ahead of time, so the first screen of a
 * list that uses the pool does not inflate its rows.
 */
public class ViewPrefetcher {
    public static void prefetch(RecyclerView.RecycledViewPool pool, ViewGroup parent, int count, RecyclerView.Adapter<?> factory, int... viewTypes) {
        for (int viewType : viewTypes) {
            for (int i = 0; i < count; i++) {
                pool.putRecycledView(factory.createViewHolder(parent, viewType));
            }
        }
    }
}
