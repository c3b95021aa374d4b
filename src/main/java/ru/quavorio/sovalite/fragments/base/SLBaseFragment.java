/*
 * Base fragment that stores status- and navigation-bar inset paddings and forwards navigation
 * requests to the hosting ContainerActivity. wrapAdapter surrounds a list adapter with an empty
 * header and footer row whose heights follow the top and bottom paddings. consumeStatusBar and
 * consumeNavigationBar store a new padding and rebind only that header or footer, so the list
 * content shifts without a rebuild. Before wrapAdapter has run, inset changes are only stored.
 */
package ru.quavorio.sovalite.fragments.base;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.SVApp;

public abstract class SLBaseFragment extends Fragment implements SLFragment, InnerBlurFragment {
	/**
	 * Only the adapter from the latest wrapAdapter call is kept and notified.
	 */
	private RecyclerView.Adapter adapterWrapper;
	private int topPadding, bottomPadding;

	protected void setTopPadding(int topPadding) {
		this.topPadding = topPadding;
	}

	@Override
	public void consumeStatusBar(int topPadding) {
		// A zero after a nonzero top inset is ignored, so a known status-bar height is not lost.
		if(this.topPadding != 0 && topPadding == 0)
			return;
		this.topPadding = topPadding;
		if (adapterWrapper != null)
			adapterWrapper.notifyItemChanged(0);
	}

	@Nullable
	@Override
	public Context getContext() {
		return SVApp.instance;
	}

	public void closeThis() {
		// The cast throws ClassCastException unless the host is a ContainerActivity; the same
		// holds for the other navigation methods.
		if (getActivity() != null)
			((ContainerActivity) getActivity()).forceDestroyCurrent();
	}

	public void navigate(Fragment fragment) {
		if (getActivity() != null)
			((ContainerActivity) getActivity()).navigate(fragment);
	}

	public void navigateAndDestroy(Fragment fragment) {
		if (getActivity() != null)
			((ContainerActivity) getActivity()).navigateAndDestroy(fragment);
	}

	@Override
	public void consumeNavigationBar(int bottomPadding) {
		this.bottomPadding = bottomPadding;
		if (adapterWrapper != null)
			adapterWrapper.notifyItemChanged(adapterWrapper.getItemCount() - 1);
	}

	protected int getTopPadding() {
		return topPadding;
	}

	public void setBottomPadding(int bottomPadding) {
		this.bottomPadding = bottomPadding;
	}

	protected int getBottomPadding() {
		return bottomPadding;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public int getStatusBarHeight() {
		// The Rect starts zeroed, so this returns 0 when there is no activity or window.
		Rect r = new Rect();
		if (getActivity() != null && getActivity().getWindow() != null)
			getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
	}

	protected int getNavBarHeight() {
		Rect r = new Rect();
		// Needs an attached activity. For example, a decor height of 2400 minus a visible bottom
		// of 2274 gives 126.
		View container = getActivity().getWindow().getDecorView();
		container.getWindowVisibleDisplayFrame(r);
		return container.getHeight() - r.bottom;
	}

	protected void notifyRealItemChanged(int index) {
		// Converts an inner index to a wrapper position past the header, so inner 3 becomes 4;
		// wrapAdapter must have run first.
		adapterWrapper.notifyItemChanged(index + 1);
	}

	// Wraps the adapter with an empty header and footer item sized to the top and bottom paddings
	protected RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
		// One spacer row at each end; positions shift by headerCount and the count grows by both.
		final int headerCount = 1;
		final int footerCount = 1;
		adapterWrapper = new RecyclerView.Adapter() {
			public int getOffset() {
				return headerCount;
			}

			public int getSubtraction() {
				return headerCount + footerCount;
			}

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
				// Types 0 and 1 are the spacers. Inner types are raised by 2 in getItemViewType,
				// so inner type 0 arrives as 2 and is lowered back here. Inner types must be zero
				// or more to avoid colliding.
				return viewType <= 1 ? new RecyclerView.ViewHolder(new View(parent.getContext())) {} : adapter.onCreateViewHolder(parent, viewType - getSubtraction());
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
				// With 5 inner items the count is 7. Positions 0 and 6 are spacers sized to
				// topPadding and bottomPadding, and position 3 binds inner item 2.
				if (position == 0 || position == getItemCount() - 1) {
					View itemView = holder.itemView;
					ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
					// A freshly made View has no layout params until attached, so a zero-sized set
					// is created before the height is set.
					if (layoutParams == null)
						layoutParams = new ViewGroup.LayoutParams(0, 0);
					layoutParams.height = position == 0 ? topPadding : bottomPadding;
					itemView.setLayoutParams(layoutParams);
				} else {
					adapter.onBindViewHolder(holder, position - getOffset());
				}
			}

			@Override
			public int getItemViewType(int position) {
				if (position == 0) {
					return 0;
				} else if (position == getItemCount() - 1) {
					return 1;
				} else {
					return adapter.getItemViewType(position - getOffset()) + getSubtraction();
				}
			}

			@Override
			public int getItemCount() {
				return adapter.getItemCount() + getSubtraction();
			}

			@Override
			public long getItemId(int position) {
				// Spacers use their own positions as ids; inner ids come from the inner adapter.
				if (position == 0) {
					return position;
				} else if (position == getItemCount() - 1) {
					return position;
				} else {
					return adapter.getItemId(position - getOffset());
				}
			}
		};
		// Each change on the inner adapter is sent on to the wrapper, with positions shifted by the
		// header.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				adapterWrapper.notifyDataSetChanged();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				super.onItemRangeChanged(positionStart, itemCount);
				adapterWrapper.notifyItemRangeChanged(positionStart + headerCount, itemCount);
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
				super.onItemRangeChanged(positionStart, itemCount, payload);
				adapterWrapper.notifyItemRangeChanged(positionStart + headerCount, itemCount, payload);
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				super.onItemRangeInserted(positionStart, itemCount);
				adapterWrapper.notifyItemRangeInserted(positionStart + headerCount, itemCount);
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				super.onItemRangeRemoved(positionStart, itemCount);
				adapterWrapper.notifyItemRangeRemoved(positionStart + headerCount, itemCount);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				super.onItemRangeMoved(fromPosition, toPosition, itemCount);
				// A moved range is reported item by item with the header shift: moving 2 items
				// from 2 to 5 reports 3→6 and 4→7.
				for (int i = 0; i < itemCount; i++) {
					adapterWrapper.notifyItemMoved(fromPosition + headerCount + i, toPosition + headerCount + i);
				}
			}
		});
		return adapterWrapper;
	}

	@Override
	public void setupBlur(){

	}
}
