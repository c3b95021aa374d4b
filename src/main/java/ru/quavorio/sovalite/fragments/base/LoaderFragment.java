/*
 * Wraps a subclass's content view in a swipe-to-refresh layout and switches between that content,
 * a progress spinner and an error view that reloads when tapped. onCreateView builds the parent
 * toolbar layout, puts the loader layout into its container and adds createInnerView's view to the
 * refresh layout. onViewCreated then starts a load, replays onLoaded, or redraws the loading
 * state, depending on the flags. load shows the spinner, sets isLoading and calls the subclass's
 * onLoad, which must later end with onLoaded or onError (or their dispatch forms). The flags
 * outlive the view, so a recreated view does not fetch again.
 */
package ru.quavorio.sovalite.fragments.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.utils.general.ReflectionUtil;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.view.SLSwipeRefreshLayout;

public abstract class LoaderFragment extends ToolbarFragment {
	private boolean isViewCreated = false;
	/**
	 * isLoading and isLoaded are kept across view recreation and choose the branch in
	 * onViewCreated; errored is set by onError and cleared by load.
	 */
	private boolean isLoading, isLoaded, errored;

	private SLSwipeRefreshLayout refresh;
	private View inner, error;
	private ProgressBar loader;
	private FrameLayout cont;

	public void setLoading(boolean loading) {
		isLoading = loading;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean loaded) {
		isLoaded = loaded;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public final Handler getHandler() {
		return ViewUtils.uiHandler;
	}

	public SLSwipeRefreshLayout getRefreshLayout() {
		return refresh;
	}

	@NotNull
	@Override
	public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		View baseView = inflater.inflate(getBaseLoaderFragmentResource(), container, false);

		baseView.setBackgroundColor(SVApp.getThemeColor(R.attr.bg_news_list));

		inner = createInnerView();
		refresh = baseView.findViewById(R.id.refresh);
		refresh.setColorSchemeColors(SVApp.getThemeColor(R.attr.contrastColor));
		refresh.setProgressBackgroundColorSchemeColor(SVApp.getThemeColor(R.attr.bg_card));
		if (inner != null) {
			refresh.addView(inner);
		}
		refresh.setEnabled(isRefreshEnabled());
		refresh.setOnRefreshListener(this::reload);

		// Writes SwipeRefreshLayout's private spinner end offset by reflection, so the pulled
		// spinner rests below the toolbar and top inset; for example, dp(64) = 168, toolbar 147
		// and padding 63 give 378 pixels.
		ReflectionUtil.setObject(refresh, SwipeRefreshLayout.class, "mSpinnerOffsetEnd",
				SVApp.dp(64) + getToolbarHeight() + getTopPadding());

		error = baseView.findViewById(R.id.error_container);
		loader = baseView.findViewById(R.id.loading);

		cont = layout.findViewById(R.id.container);
		// The container only becomes clickable in onError, so a tap reloads only while the error
		// view is showing.
		cont.setClickable(false);
		cont.setOnClickListener((v) -> reload());
		cont.addView(baseView);

		isViewCreated = true;

		return layout;
	}

	/**
	 * Both dispatch methods post to the shared ViewUtils handler, so the callback runs later on
	 * that handler's thread instead of inside the caller.
	 */
	public void dispatchOnError() {
		getHandler().post(this::onError);
	}

	public void dispatchOnLoaded() {
		getHandler().post(this::onLoaded);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Not loading and not loaded starts a fetch, and loaded replays onLoaded to show the kept
		// data without fetching. A load still running when the view is recreated only redraws the
		// spinner, because onLoad is already in flight.
		if (!isLoading) {
			if (!isLoaded)
				load();
			else
				onLoaded();
		} else {
			loadInternal();
		}
	}

	public void reload() {
		onReload();
		load();
	}

	protected void onReload() {

	}

	/**
	 * refresh stays null until onCreateView runs, so this does nothing before the views exist.
	 */
	protected void forceShowLoading() {
		if (refresh != null) {
			refresh.setVisibility(View.INVISIBLE);
			loader.setVisibility(View.VISIBLE);
			error.setVisibility(View.INVISIBLE);
			cont.setClickable(false);
		}
	}

	protected void loadInternal() {
		// Content is hidden only when hideWhenLoading is true or nothing has loaded yet. A
		// subclass returning false keeps old data visible during a refresh.
		if (hideWhenLoading() || !isLoaded()) {
			refresh.setVisibility(View.INVISIBLE);
			loader.setVisibility(View.VISIBLE);
		}
		error.setVisibility(View.INVISIBLE);
		cont.setClickable(false);
	}

	public final void load() {
		// A call made before onCreateView returns without setting isLoading. onViewCreated then
		// sees neither flag set and loads anyway, so the early request is not lost.
		if (!isViewCreated)
			return;
		loadInternal();
		// The flags are set before onLoad, so a subclass that finishes synchronously inside onLoad
		// has its onLoaded or onError flags applied last.
		isLoading = true;
		errored = false;
		onLoad();
	}

	/**
	 * Skips loadInternal, so no spinner appears and the content stays visible while more items are
	 * fetched.
	 */
	protected void loadMore() {
		setLoading(true);
		onLoad();
	}

	/**
	 * The flags are updated even without views; when the loader is null, the method stops after
	 * recording state.
	 */
	public void onLoaded() {
		isLoaded = true;
		isLoading = false;
		if (refresh != null)
			refresh.setVisibility(View.VISIBLE);
		if (this.loader == null)
			return;
		this.loader.setVisibility(View.INVISIBLE);
		error.setVisibility(View.INVISIBLE);
		cont.setClickable(false);
		refresh.setRefreshing(false);
	}

	/**
	 * Making the container clickable here turns the whole error state into a tap-to-reload target.
	 */
	public void onError() {
		errored = true;
		isLoaded = false;
		isLoading = false;
		if (this.refresh == null)
			return;
		this.refresh.setVisibility(View.INVISIBLE);
		this.loader.setVisibility(View.INVISIBLE);
		error.setVisibility(View.VISIBLE);
		cont.setClickable(true);
	}

	/**
	 * Pull-to-refresh is off unless a subclass returns true.
	 */
	public boolean isRefreshEnabled() {
		return false;
	}

	protected int getBaseLoaderFragmentResource() {
		return R.layout.loader_fragment;
	}

	protected boolean hideWhenLoading() {
		return true;
	}

	protected abstract View createInnerView();

	protected abstract void onLoad();
}
