/*
 * Base for toolbar fragments that switch between a shimmer placeholder, a list inside
 * pull-to-refresh, and a tappable error view. Subclasses supply the list and shimmer views, call
 * showLoading, showContent or showError as loads progress, and override onRefresh for both
 * pull-down and retry. Every state change goes through setState, which remembers the previous
 * state. updateViews then picks what is visible from that pair, and a change made before the view
 * exists is applied in onViewCreated.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

public abstract class BaseLoadingFragment extends ToolbarTextFragment {
    protected ShimmerFrameLayout shimmerLayout;
    private SwipeRefreshLayout swipeLayout;
    private View listView;
    private View errorView;
    private FrameLayout contentContainer;

    private LoadState state;
    private LoadState previousState;

    protected abstract View createListView();

    protected abstract View createShimmerView();

    public boolean isLoading() {
        return state == LoadState.LOADING;
    }

    /**
     * Nests the loading layout inside the parent's content container. Subclasses cannot replace
     * this method and provide views only through the two factory methods.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View outer = super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        view.setBackgroundColor(SVApp.resolveColor(R.attr.session_content));
        listView = createListView();
        swipeLayout = view.findViewById(R.id.pull_to_refresh);
        swipeLayout.setColorSchemeColors(SVApp.resolveColor(R.attr.session_controls));
        swipeLayout.setProgressBackgroundColorSchemeColor(SVApp.resolveColor(R.attr.session_content_light));
        if (listView != null) {
            swipeLayout.addView(listView);
        }
        swipeLayout.setEnabled(isRefreshEnabled());
        swipeLayout.setOnRefreshListener(this::onRefresh);
        // Moves the pull-down spinner's resting position below the toolbar by writing the
        // library's private field: 64dp plus the action bar height.
        Reflect.setField(swipeLayout, SwipeRefreshLayout.class, "mSpinnerOffsetEnd", SVApp.dpToPx(64.0F) + getActionBarHeight());
        errorView = view.findViewById(R.id.error_view);
        shimmerLayout = view.findViewById(R.id.shimmer_view);
        shimmerLayout.setShimmer(new Shimmer.AlphaHighlightBuilder().setDuration(1500L).build());
        shimmerLayout.stopShimmer();
        shimmerLayout.addView(createShimmerView());
        // The retry button stays hidden; the whole content container is the retry target instead,
        // and it is clickable only in the error state.
        view.findViewById(R.id.retry_button).setVisibility(View.GONE);

        contentContainer = outer.findViewById(R.id.content_container);
        contentContainer.setClickable(false);
        contentContainer.setOnClickListener(this::onRetryClick);
        contentContainer.addView(view);
        return outer;
    }

    protected boolean isCacheable() {
        return true;
    }

    public void onRetry() {
        onRefresh();
    }

    protected void onRefresh() {
    }

    public boolean isRefreshEnabled() {
        return false;
    }

    public void showLoading() {
        setState(LoadState.LOADING);
    }

    public void showContent() {
        setState(LoadState.LOADED);
    }

    public void showError() {
        setState(LoadState.ERROR);
    }

    public void setState(LoadState newState) {
        previousState = state;
        state = newState;
        updateViews();
    }

    private void updateViews() {
        // Without a view there is nothing to update; the state is kept and applied by
        // onViewCreated.
        if (getView() == null) {
            return;
        }
        // When not cacheable, reloading already loaded content uses the refresh spinner instead of the shimmer
        boolean refreshInPlace = !isCacheable() && previousState == LoadState.LOADED;
        // A first load, or a load after an error, counts as coming from LOADING, which hides the
        // list and shows the shimmer.
        if (previousState == null || previousState == LoadState.ERROR) {
            previousState = LoadState.LOADING;
        }
        if (swipeLayout != null) {
            // Example: a non-cacheable fragment going from LOADED to LOADING gets refreshInPlace
            // true, so the list stays visible with the spinner and the shimmer is hidden. A
            // cacheable fragment in the same transition keeps the list visible but also shows the
            // shimmer, without the spinner.
            swipeLayout.setVisibility(state == LoadState.ERROR || (state == LoadState.LOADING && previousState == state) ? View.GONE : View.VISIBLE);
            swipeLayout.setRefreshing(state != LoadState.LOADED && refreshInPlace);
        }
        shimmerLayout.setVisibility(state == LoadState.LOADING && !refreshInPlace ? View.VISIBLE : View.GONE);
        if (shimmerLayout.getVisibility() == View.VISIBLE) {
            shimmerLayout.startShimmer();
        } else {
            shimmerLayout.stopShimmer();
        }
        errorView.setVisibility(state == LoadState.ERROR ? View.VISIBLE : View.GONE);
        contentContainer.setClickable(state == LoadState.ERROR);
    }

    private void onRetryClick(View view) {
        onRetry();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Treats the current state as unchanged, so the first pass shows it as a fresh load rather
        // than a transition.
        previousState = state;
        updateViews();
    }

    private enum LoadState {
        LOADING, LOADED, ERROR
    }
}
