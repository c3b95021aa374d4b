/*
 * Hosts a preference list under a custom toolbar and resizes both for status- and navigation-bar
 * insets. onCreateView inflates the toolbar layout and places the preference list inside its
 * container, with row appear and disappear animations turned off. bind runs after onViewCreated
 * and again after onViewStateRestored. It finds the toolbar and title, rebuilds the menu,
 * reapplies the stored insets, and on every toolbar layout change swaps the list's padding
 * decoration for one built from the toolbar height. Inset values live in fields so they survive
 * view rebuilds. lastView stands in when getView is null.
 */
package ru.quavorio.sovalite.fragments.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public abstract class PreferenceToolbarFragment extends BasePreferenceFragmentCompat implements SLFragment, InnerBlurFragment {
	private RecyclerTopBottomPaddingDecoration mPaddingDecoration;
	private Toolbar mToolbar;
	private TextView mToolbarTitle;
	private View lastView;
	private ViewGroup container;
	private int topPadding;
	/**
	 * Last bottom inset received, reapplied by bind.
	 */
	int navbar;

	@Nullable
	@Override
	public Context getContext() {
		return SVApp.instance;
	}

	public String getTitle() {
		return getResources().getString(getTitleResId());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.toolbar_fragment, container, false);
		View preferences = super.onCreateView(inflater, container, savedInstanceState);

		// Returning false from both hooks means no animation is run, so preference rows change in
		// place.
		getListView().setItemAnimator(new DefaultItemAnimator() {
			@Override
			public boolean animateAppearance(@NonNull RecyclerView.ViewHolder viewHolder, @Nullable ItemHolderInfo preLayoutInfo, @NonNull ItemHolderInfo postLayoutInfo) {
				return false;
			}

			@Override
			public boolean animateDisappearance(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemHolderInfo preLayoutInfo, @Nullable ItemHolderInfo postLayoutInfo) {
				return false;
			}
		});

		((ViewGroup)root.findViewById(R.id.container)).addView(preferences);

		return root;
	}

	public int getTitleResId() {
		return R.string.app_name;
	}

	public void navigate(Fragment fragment) {
		if (getActivity() != null)
			((ContainerActivity) getActivity()).navigate(fragment);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Binds again after state restore, so toolbar, menu and insets are applied to the restored
		// view.
		bind(getView());
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bind(view);
	}

	private void bind(View view) {
		mToolbar = view.findViewById(R.id.toolbar);
		mToolbar.setTitle("");
		mToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
		// The menu is cleared first, so repeated bind calls do not duplicate items.
		mToolbar.getMenu().clear();
		onCreateOptionsMenu(mToolbar.getMenu(), new MenuInflater(getActivity()));
		mToolbarTitle = view.findViewById(R.id.toolbar_title);
		mToolbarTitle.setText(getTitle());
		ViewUtils.attachShadow(getListView(), view.findViewById(R.id.toolbar_stroke));
		container = view.findViewById(R.id.container);
		setupBlur();
		consumeStatusBar(topPadding);
		consumeNavigationBar(navbar);
		// The old decoration is removed before the new one is added, so the offsets do not stack
		// on each layout pass.
		mToolbar.addOnLayoutChangeListener(((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			if (mPaddingDecoration != null)
				getListView().removeItemDecoration(mPaddingDecoration);
			mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(mToolbar.getHeight(), 0, 1, 1);
			getListView().addItemDecoration(mPaddingDecoration);
		}));
		lastView = view;
	}

	@Override
	public void setupBlur(){

	}

	@Override
	public void consumeNavigationBar(int navbar) {
		View container = getAccessibleView();
		// The value is stored first, so a later bind can reapply it when no view exists yet.
		this.navbar = navbar;
		if (container != null)
			container.setPadding(container.getPaddingLeft(), container.getPaddingTop(), container.getPaddingRight(), navbar);
	}

	@Override
	public void consumeStatusBar(int topPadding) {
		// A zero arriving after a nonzero inset is ignored, so 63 followed by 0 keeps 63.
		if(this.topPadding != 0 && topPadding == 0)
			return;
		// Binds lazily when insets arrive before onViewCreated has bound the toolbar.
		if(mToolbar == null && getAccessibleView() != null)
			bind(getAccessibleView());
		this.topPadding = topPadding;
		RecyclerView list = getListView();
		// Rebinds the first row so it can pick up the new top inset.
		if (list != null && list.getAdapter() != null)
			list.getAdapter().notifyItemChanged(0);
		TypedArray styledAttributes = SVApp.instance.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
		// The toolbar grows by the status-bar inset, for example 147 + 63 = 210. The title is
		// padded down by 63 so it sits below the status bar.
		int actionbar = (int) styledAttributes.getDimensionPixelSize(0, 0);
		styledAttributes.recycle();
		if (mToolbar != null && mToolbarTitle != null) {
			RelativeLayout.LayoutParams toolbarLayoutParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
			toolbarLayoutParams.height = actionbar + topPadding;
			mToolbar.setLayoutParams(toolbarLayoutParams);
			mToolbarTitle.setPadding(0, topPadding, 0, 0);
		}
	}

	private View getAccessibleView() {
		return getView() != null ? getView() : lastView;
	}
}
