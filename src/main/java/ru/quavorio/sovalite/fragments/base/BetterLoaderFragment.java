/*
 * Base for toolbar screens that load content and switch between loading, loaded and error states.
 * onCreateView inflates a loader layout into the toolbar container, wraps the subclass's
 * createInnerView result in a SwipeRefreshLayout, and adds a progress bar and an error text.
 * Subclasses call loading(), loaded() or error(); setState remembers the previous state and
 * applyState updates visibilities, the refresh spinner and whether the container is clickable. In
 * the error state a tap on the container calls reload(), which by default runs onReloadRequest,
 * the same callback used by swipe-to-refresh. A state set before the view exists is only recorded
 * and is applied in onViewCreated.
 */
package ru.quavorio.sovalite.fragments.base;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.jetbrains.annotations.NotNull;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.utils.general.ReflectionUtil;
import ru.quavorio.sovalite.utils.general.ViewUtils;

/**
 * Base fragment with loaded content, loading and error states and swipe to refresh view
 */
public abstract class BetterLoaderFragment extends ToolbarFragment {

    private View inner;
    private SwipeRefreshLayout refresh;
    private TextView error;
    private ProgressBar loader;
    private FrameLayout cont;
    /**
     * Null until the first setState call; applyState then shows neither the loader nor the error.
     */
    private State mState;
    /**
     * State before the latest setState, used to decide whether a reload hides the content.
     */
    private State mPrevState;

    public boolean isLoading() {
        return mState == State.LOADING;
    }

    /**
     * @return UI thread Handler
     */
    protected final Handler getHandler() {
        return ViewUtils.uiHandler;
    }

    /**
     * Creates view contents
     */
    protected abstract View createInnerView();

    @NotNull
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        View loaderFragment = inflater.inflate(R.layout.loader_fragment, container, false);
        loaderFragment.setBackgroundColor(SVApp.getThemeColor(R.attr.bg_news_list));
        inner = createInnerView();
        refresh = loaderFragment.findViewById(R.id.refresh);
        refresh.setColorSchemeColors(SVApp.getThemeColor(R.attr.contrastColor));
        refresh.setProgressBackgroundColorSchemeColor(SVApp.getThemeColor(R.attr.bg_card));
        // A null inner view leaves the refresh layout empty.
        if (inner != null) refresh.addView(inner);
        // Swipe-to-refresh is off unless a subclass overrides isRefreshEnabled.
        refresh.setEnabled(isRefreshEnabled());
        refresh.setOnRefreshListener(this::onReloadRequest);
        // Sets SwipeRefreshLayout's private spinner end offset by reflection to 64dp plus the
        // toolbar height, so the spinner comes to rest below the toolbar.
        ReflectionUtil.setObject(refresh, SwipeRefreshLayout.class, "mSpinnerOffsetEnd", SVApp.dp(64) + getToolbarHeight());

        error = loaderFragment.findViewById(R.id.tv_error);
        loader = loaderFragment.findViewById(R.id.loading);
        cont = v.findViewById(R.id.container);
        cont.setClickable(false);
        // applyState later makes the container clickable only in the ERROR state, so taps trigger
        // reload only after a failure.
        cont.setOnClickListener(clicked -> reload());
        cont.addView(loaderFragment);

        return v;
    }

    public boolean isRefreshEnabled() {
        return false;
    }

    /** Applies current state */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies any state set before the view was created.
        applyState();
    }

    /**
     * Callback on swipe refresh
     */
    protected void onReloadRequest() {

    }

    /**
     * Reloads content. Usually is called on error
     */
    public void reload() {
        onReloadRequest();
    }

    /**
     * Sets fragment state to State.LOADING
     */
    public void loading() {
        setState(State.LOADING);
    }

    /**
     * Sets fragment state to State.LOADED
     */
    public void loaded() {
        setState(State.LOADED);
    }

    /**
     * Sets fragment state to State.ERROR
     */
    public void error() {
        setState(State.ERROR);
    }

    public void setState(State state) {
        // The previous state is overwritten even when the state repeats, so calling loading()
        // twice makes the previous state LOADING.
        mPrevState = mState;
        mState = state;
        applyState();
    }

    private void applyState() {
        // Without a view only the fields change; onViewCreated applies them later.
        if (getView() == null) return;
        // With the default hideWhenLoading() true this is always true. If a subclass returns
        // false, going LOADED to LOADING gives false: the content stays, the swipe spinner turns
        // and the central progress bar stays hidden, while loading after an error or for the first
        // time still shows the progress bar.
        boolean hide = hideWhenLoading() || mPrevState != State.LOADED;

        if (refresh != null) {
            // INVISIBLE rather than GONE, so the content keeps its place in the layout while the
            // error text shows.
            refresh.setVisibility(mState != State.ERROR ? View.VISIBLE : View.INVISIBLE);
            if (mState != State.LOADED && !hide) {
                refresh.setRefreshing(true);
            } else {
                refresh.setRefreshing(false);
            }
        }

        loader.setVisibility(mState == State.LOADING && hide ? View.VISIBLE : View.GONE);
        error.setVisibility(mState == State.ERROR ? View.VISIBLE : View.GONE);
        cont.setClickable(mState == State.ERROR);
    }

    /**
     * Subclasses return false to keep loaded content visible during a reload, as traced in
     * applyState.
     */
    protected boolean hideWhenLoading() {
        return true;
    }

    /**
     * State of loader fragment
     */
    private enum State {
        /**
         * Content is loading
         */
        LOADING,

        /**
         * Content is loaded and displayed
         */
        LOADED,

        /**
         * Content loading failed
         */
        ERROR
    }
}
