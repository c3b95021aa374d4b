/*
 * Forwards each adapter change notification to another AdapterDataObservable, which the
 * constructor receives as a plain Object and casts. None of the overrides calls super, so
 * observers registered on this object itself get none of these six notifications; only those
 * registered on the wrapped observable do.
 */
package androidx.recyclerview.widget;

import androidx.annotation.Nullable;

public class HackyDataObservable extends RecyclerView.AdapterDataObservable {
	private RecyclerView.AdapterDataObservable wrapped;

	public HackyDataObservable(Object observable) {
		// A non-matching argument throws ClassCastException here, at construction, rather than on
		// the first notification.
		wrapped = (RecyclerView.AdapterDataObservable) observable;
	}

	@Override
	public void notifyChanged() {
		wrapped.notifyChanged();
	}

	@Override
	public void notifyItemRangeChanged(int positionStart, int itemCount) {
		wrapped.notifyItemRangeChanged(positionStart, itemCount);
	}

	@Override
	public void notifyItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
		wrapped.notifyItemRangeChanged(positionStart, itemCount, payload);
	}

	@Override
	public void notifyItemRangeInserted(int positionStart, int itemCount) {
		wrapped.notifyItemRangeInserted(positionStart, itemCount);
	}

	@Override
	public void notifyItemRangeRemoved(int positionStart, int itemCount) {
		wrapped.notifyItemRangeRemoved(positionStart, itemCount);
	}

	@Override
	public void notifyItemMoved(int fromPosition, int toPosition) {
		wrapped.notifyItemMoved(fromPosition, toPosition);
	}
}
