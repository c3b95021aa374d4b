/*
 * Base fragment that places subclass content inside a swipe-to-refresh layout and switches between
 * a loading view (shimmer or progress bar), the content, and an error view whose container calls
 * refresh on tap. onCreateView builds this layout inside the superclass's column_frame and sets
 * viewCreated. load then shows the loading state, sets loading and calls the subclass's loadData,
 * which reports back through showContent or showError, or their post variants from other threads.
 * Those two set loaded and clear loading, and onViewCreated uses both flags to decide whether to
 * reload, show content again or only restore the loading view.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.SLSwipeRefreshLayout;

public abstract class ShimmerLoadingFragment extends ToolbarTextFragment {
    private ProgressBar progressBar;
    private View errorView;
    private ShimmerFrameLayout shimmerLayout;
    private FrameLayout contentContainer;
    private SLSwipeRefreshLayout swipeRefreshLayout;
    private boolean loading;
    private boolean loaded;
    /*
        Set once the views exist; load() does nothing before that.
     */
    private boolean viewCreated = false;

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    protected final Handler getMainHandler() {
        return UiHelper.mainHandler;
    }

    protected View getContentLayout() {
        return contentContainer;
    }

    public SLSwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is the outer frame returned to the system; this fragment's own
        // layout is inflated on its own and added to that frame's column_frame at the end.
        View tcView = super.onCreateView(inflater, container, savedInstanceState);
        View parentView = inflater.inflate(getLayoutResId(), container, false);
        parentView.setBackgroundColor(SVApp.resolveColor(2130968658));
        swipeRefreshLayout = parentView.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeColors(SVApp.resolveColor(2130968967));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(SVApp.resolveColor(2130968656));
        // The subclass content is created with the swipe layout as parent; a null result leaves
        // the swipe layout empty.
        View content = createContentView(inflater, swipeRefreshLayout, savedInstanceState);
        if (content != null) {
            swipeRefreshLayout.addView(content);
        }
        swipeRefreshLayout.setEnabled(isSwipeRefreshEnabled());
        swipeRefreshLayout.setOnRefreshListener(this::refresh);
        // The refresh spinner travels from 40 dp above to 40 dp below the line at action bar
        // height plus top padding; with 56 + 24 = 80 px and 40 dp = 40 px, that is 40 to 120 px.
        int actionBarHeight = getActionBarHeight() + getTopPadding();
        swipeRefreshLayout.setProgressViewOffset(true, actionBarHeight - SVApp.dpToPx(40.0f), actionBarHeight + SVApp.dpToPx(40.0f));
        errorView = parentView.findViewById(R.id.list_error);
        progressBar = parentView.findViewById(R.id.list_progress_new);
        shimmerLayout = parentView.findViewById(R.id.shimmer);
        // The shimmer is built with auto start and then stopped at once, so it runs only once
        // showShimmerState or updateLoadingState starts it.
        shimmerLayout.setShimmer(new Shimmer.AlphaHighlightBuilder().setAutoStart(true).setDuration(1500L).build());
        shimmerLayout.stopShimmer();
        // With shimmer, the skeleton comes from createHeaderView and the progress bar stays
        // hidden; without it, the progress bar is the loading indicator.
        if (usesShimmer()) {
            progressBar.setVisibility(View.GONE);
            shimmerLayout.addView(createHeaderView(inflater, shimmerLayout));
        } else {
            shimmerLayout.setVisibility(View.GONE);
        }
        contentContainer = tcView.findViewById(R.id.column_frame);
        contentContainer.setClickable(false);
        // A tap on the container calls refresh; showError makes the container clickable and every
        // other state clears that.
        contentContainer.setOnClickListener(this::onRetryClick);
        contentContainer.addView(parentView);
        // From here on, load() actually starts loading instead of returning early.
        viewCreated = true;
        return tcView;
    }

    private void onRetryClick(View v) {
        refresh();
    }

    @Override
    public void setTopPadding(int topPadding) {
        super.setTopPadding(topPadding);
        if (shimmerLayout != null) {
            // The skeleton begins below the action bar plus the top padding.
            shimmerLayout.setPadding(0, topPadding + getActionBarHeight(), 0, 0);
        }
    }

    /**
     * Posting to the main handler lets a loadData running on another thread report its outcome;
     * the view change happens on a later main-loop pass.
     */
    public void postShowError() {
        getMainHandler().post(this::showError);
    }

    public void postShowContent() {
        getMainHandler().post(this::showContent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loaded is true after showContent() and false after showError(). So a recreated view
        // shows finished content again, but reloads after an error or when nothing was loaded yet.
        // A load still running only gets its loading view back.
        if (!loading) {
            if (!loaded) {
                load();
            } else {
                showContent();
            }
        } else {
            updateLoadingState();
        }
    }

    /**
     * onBeforeReload runs first so subclasses can reset state; load still does nothing before the
     * view exists.
     */
    public void refresh() {
        onBeforeReload();
        load();
    }

    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * Builds a non-interactive list of 20 unbound copies of itemResId; suppressLayout blocks any
     * further layout and scrolling.
     */
    public static View createPlaceholderView(Context context, int itemResId) {
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(itemResId, parent, false)) {
                };
            }

            @Override
            public int getItemCount() {
                return 20;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }
        });
        rv.suppressLayout(true);
        return rv;
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args);

    protected int getLayoutResId() {
        return 2131558565;
    }

    public boolean isSwipeRefreshEnabled() {
        return false;
    }

    protected boolean usesShimmer() {
        return false;
    }

    /**
     * Unlike updateLoadingState, this always hides the content whatever loaded says, and does
     * nothing while the views are absent.
     */
    protected void showShimmerState() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(View.GONE);
            if (usesShimmer()) {
                shimmerLayout.setVisibility(View.VISIBLE);
                shimmerLayout.startShimmer();
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
            errorView.setVisibility(View.GONE);
            contentContainer.setClickable(false);
        }
    }

    /**
     * See {@link #shouldShowLoading()}.
     */
    protected void updateLoadingState() {
        // Content stays on screen only when shouldShowLoading() is false and loaded is true. The
        // error view is hidden in every case.
        if (shouldShowLoading() || !isLoaded()) {
            swipeRefreshLayout.setVisibility(View.GONE);
            if (usesShimmer()) {
                shimmerLayout.setVisibility(View.VISIBLE);
                shimmerLayout.startShimmer();
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        errorView.setVisibility(View.GONE);
        contentContainer.setClickable(false);
    }

    /**
     * The loading view is set up before loading becomes true and loadData runs, so a loadData that
     * calls showContent synchronously still ends in the content state.
     */
    public final void load() {
        if (!viewCreated) {
            return;
        }
        updateLoadingState();

        loading = true;
        loadData();
    }

    /**
     * Marks loading and fetches again but leaves the views unchanged, and skips the viewCreated
     * check that load makes.
     */
    protected void reloadSilently() {
        setLoading(true);
        loadData();
    }

    /**
     * Override this method if there should be any state before calling {@link #load()}.
     */
    protected void onBeforeReload() {
        //no-op
    }

    /**
     * @return whether the loading state should hide content that was already shown
     */
    protected boolean shouldShowLoading() {
        return true;
    }

    protected abstract void loadData();

    public void showContent() {
        loaded = true;
        loading = false;
        // The flags are recorded even without views so a later onViewCreated shows content again;
        // a null progressBar means onCreateView has not run, so the rest is skipped.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        if (progressBar == null) {
            return;
        }
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        contentContainer.setClickable(false);
        // Stops the pull-to-refresh spinner when a swipe started this load.
        swipeRefreshLayout.setRefreshing(false);
    }

    public void showError() {
        loaded = false;
        loading = false;
        // Without views only the flags change, and the next onViewCreated reloads because loaded
        // is false.
        if (swipeRefreshLayout == null) {
            return;
        }
        swipeRefreshLayout.setVisibility(View.GONE);
        shimmerLayout.setVisibility(View.GONE);
        shimmerLayout.stopShimmer();
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        contentContainer.setClickable(true);
    }
}
