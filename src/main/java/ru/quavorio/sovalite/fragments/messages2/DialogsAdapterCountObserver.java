/*
 * Recomputes DialogsAdapter.itemCount on each full data change as regular + pinned + 1, plus 1
 * more while hasMore is true; for example, 20 regular, 3 pinned and hasMore give 25.
 */
package ru.quavorio.sovalite.fragments.messages2;

import androidx.recyclerview.widget.RecyclerView;

class DialogsAdapterCountObserver extends RecyclerView.AdapterDataObserver {

    final DialogsAdapter adapter;

    DialogsAdapterCountObserver(DialogsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onChanged() {
        adapter.itemCount = adapter.fragment.regularDialogs.size() + adapter.fragment.pinnedDialogs.size() +
                1 /* Header */ + (adapter.fragment.hasMore ? 1 : 0) /* Footer */;
    }
}
