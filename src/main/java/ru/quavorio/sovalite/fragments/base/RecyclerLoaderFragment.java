/*
 * Specializes the loader fragment so its content is a RecyclerView built from an adapter and
 * layout manager supplied by the subclass. createInnerView builds the list, makes a toolbar tap
 * scroll to the top, links the toolbar shadow to scrolling and adds a padding decoration sized
 * from the current insets. Each inset change replaces that decoration. Loading freezes the list's
 * layout, and onLoaded refreshes the adapter and unfreezes it.
 */
package ru.quavorio.sovalite.fragments.base;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.SLRecyclerView;

public abstract class RecyclerLoaderFragment extends LoaderFragment {
	public SLRecyclerView recycler;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;
	private RecyclerTopBottomPaddingDecoration mPaddingDecoration;

	@SuppressWarnings("unchecked")
	public <T extends RecyclerView.LayoutManager> T getLayoutManager() {
		return (T) layoutManager;
	}

	public RecyclerView.Adapter getAdapter() {
		return adapter;
	}

	@Override
	protected View createInnerView() {
		// requireNonNull throws if the fragment has no activity when the view is built.
		recycler = new SLRecyclerView(Objects.requireNonNull(getActivity()));

		recycler.setId(R.id.loader_recycler);
		recycler.setFitsSystemWindows(true);
		recycler.setBackgroundColor(SVApp.getThemeColor(R.attr.bg_news_list));
		recycler.setLayoutManager(layoutManager = createLayoutManager());
		// -1 is MATCH_PARENT, so the list fills the refresh layout both ways.
		recycler.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		recycler.setAdapter(adapter = createAdapter());

		if (isScrollToTopEnabled()) {
			getToolbar().setOnClickListener(v -> {
				// Scrolls only when there are more than two items; with two or fewer, a tap does
				// nothing.
				if (adapter.getItemCount() > 2)
					recycler.smoothScrollToPosition(0);
			});
		}

		if (disableShadow())
			toolbarStroke.setVisibility(View.GONE);
		else
			ViewUtils.attachShadow(recycler, toolbarStroke);

		// Reuses a decoration already built by an inset callback that arrived before the list
		// existed.
		if (mPaddingDecoration == null)
			mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getTopPadding(), getBottomPadding(), getSpanCount(), getSpanCountBottom());

		recycler.addItemDecoration(mPaddingDecoration);

		return recycler;
	}

	@NonNull
	protected abstract RecyclerView.Adapter createAdapter();

	protected RecyclerView.LayoutManager createLayoutManager() {
		return new FastScrollLinearLayoutManager(getActivity());
	}

	@Override
	public void consumeStatusBar(int topPadding) {
		super.consumeStatusBar(topPadding);
		// The old decoration is removed first, so paddings do not add up on the list.
		if (mPaddingDecoration != null && recycler != null)
			recycler.removeItemDecoration(mPaddingDecoration);
		mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getTopPadding(), getBottomPadding(), getSpanCount(), getSpanCountBottom());
		if (recycler != null)
			recycler.addItemDecoration(mPaddingDecoration);
	}

	@Override
	public void consumeNavigationBar(int bottomPadding) {
		super.consumeNavigationBar(bottomPadding);
		if (mPaddingDecoration != null && recycler != null)
			recycler.removeItemDecoration(mPaddingDecoration);
		// The decoration is built from the new bottom value passed in, together with the current
		// top padding.
		mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getTopPadding(), bottomPadding, getSpanCount(), getSpanCountBottom());
		if (recycler != null)
			recycler.addItemDecoration(mPaddingDecoration);
	}

	@Override
	protected void loadInternal() {
		super.loadInternal();
		// Freezing stops layout and scrolling while the spinner shows; onLoaded unfreezes.
		recycler.setLayoutFrozen(true);
	}

	@Override
	public void onLoaded() {
		if (recycler != null) {
			// The adapter is rebound before super.onLoaded makes the list visible again.
			adapter.notifyDataSetChanged();
			recycler.setLayoutFrozen(false);
		}
		super.onLoaded();
	}

	protected boolean isScrollToTopEnabled() {
		return true;
	}

	protected int getSpanCount() {
		return 1;
	}

	protected int getSpanCountBottom() {
		return 1;
	}

	protected boolean disableShadow() {
		return false;
	}
}
