/*
 * Shows a feed list whose RecyclerView is used as the header view and is filled from a
 * NewsViewModel shared with the host activity. onCreate restores the account id, gets the view
 * model and registers for account changes. onViewCreated hands onListChanged and
 * onLoadStateChanged to the view model's item and load-state objects, inflates the frame layout
 * and attaches and loads the page loader. Item changes redraw the adapter, and load states switch
 * between the loading, content and error views. The scroll listener can ask the view model for the
 * next page, and a switch to a different account id triggers a refresh.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.view.recycler.InsetDecoration;

public class ChatsFragment extends BaseListFragment implements AccountListener, BackPressHandler {
    private RecyclerView recyclerView;
    private int accountId;
    private NewsViewModel viewModel;
    private InsetDecoration paddingDecoration;
  
    /**
     * Attached in onCreate, detached in onDestroy, and passed to the adapter in createHeaderView.
     */
    private ActivityTracker activityTracker = new ActivityTracker();
    /**
     * Starts as a NoOpPageLoader; updateViews attaches it to the content and progress containers,
     * and onViewCreated and onViewStateRestored each call load.
     */
    private PageLoader pageLoader = new NoOpPageLoader();

    @Override
    public void onAccountChanged(AccountInfo prev, AccountInfo current) {
        // Only a different id refreshes; reporting the same account again leaves the list as it
        // is.
        if (current.id != accountId) {
            accountId = current.id;
            onRefresh();
        }
    }

    @Override
    protected View createShimmerView() {
        return ShimmerLoadingFragment.createPlaceholderView(getContext(), R.layout.page_fragment_ph);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the value written under "account" in onSaveInstanceState; on first creation
        // accountId stays 0.
        if (savedInstanceState != null) accountId = savedInstanceState.getInt("account");
        // The view model is scoped to the activity, so fragments of the same activity that ask for
        // NewsViewModel share one instance; requireNonNull throws if the fragment is not attached.
        this.viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(NewsViewModel.class);
        // Paired with removeListener in onDestroy, so the listener is held only for the fragment's
        // lifetime.
        AccountManager.addListener(this);
        activityTracker.attach(getActivity());
    }
    
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewModel.getItems().a(this, this::onListChanged);
        this.viewModel.getLoadState().a(this, this::onLoadStateChanged);


        this.getHeaderView().addOnLayoutChangeListener(this::onLayoutChanged);

        // Must run before updateViews, which looks up content_container inside what this inflates.
        LayoutInflater.from(view.getContext()).inflate(R.layout.frame_fragment, this.container, true);
        this.updateViews();
        this.pageLoader.load();
    }

    private void onListChanged(ArrayList items) {
        // The whole list is rebuilt on every change; the items argument is unused because the
        // adapter reads the list it was given in createHeaderView.
        this.recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void onLoadStateChanged(LoadState loadState) {
        // A state not listed here leaves the views unchanged.
        switch (loadState) {
            case LOADING:
                showLoading();
                break;
            case LOADED:
                showContent();
                break;
            case ERROR:
                showError();
                break;
        }
    }

    // keeps the list content below the header whenever the header is laid out again
    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (this.paddingDecoration != null) this.recyclerView.b(this.paddingDecoration);
        // Example: a header 120 px tall gives InsetDecoration(120, 0, 1, 1) and a shimmer top
        // padding of 120 px.
        int height = this.getHeaderView().getHeight();
        this.paddingDecoration = new InsetDecoration(height, 0, 1, 1);
        this.recyclerView.a(this.paddingDecoration);
        this.shimmerLayout.setPadding(0, height, 0, 0);
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On a recreated view, load runs twice: once at the end of onViewCreated and again here.
        this.pageLoader.load();
    }

    private void updateViews() {
        // Needs getView() to be non-null, so this is only valid from onViewCreated onward.
        this.pageLoader.attach((RelativeLayout) this.container.findViewById(R.id.content_container),
                (ViewGroup) this.getView().findViewById(R.id.progress_bar_container), this.getChildFragmentManager());
    }

    public void setBottomPadding(int padding) {
        super.setBottomPadding(padding);
        this.pageLoader.setBottomPadding(padding);
    }

    public boolean isTransparentToolbar() {
        return this.pageLoader.isTransparent();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("account", this.accountId);
    }

    public void onDestroy() {
        super.onDestroy();
        AccountManager.removeListener(this);
        this.activityTracker.detach(getActivity());
    }

    @Override
    protected void onRefresh() {
        // The refresh request goes to the shared view model, so other users of the same instance
        // see the reloaded items too.
        this.viewModel.refresh();
        if (this.recyclerView != null) this.recyclerView.b(0);
    }

    @Override
    protected View createHeaderView() {
        // Uses viewModel, which onCreate sets, so this must run after onCreate.
        this.recyclerView = new RecyclerView(this.getActivity());
        this.recyclerView.setId(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new FastScrollLinearLayoutManager(this.getActivity()));
        // The adapter receives the list returned by getItems().a() along with the profiles and
        // groups; onListChanged only notifies, so the adapter depends on reading that same list.
        DefaultPageFragment.attachAdapter(this.recyclerView, this.viewModel.getItems().a(), this.viewModel.getProfiles(), this.viewModel.getGroups(), this.activityTracker);
        this.recyclerView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                LinearLayoutManager llm = (LinearLayoutManager) ChatsFragment.this.recyclerView.getLayoutManager();
                // load the next page when the last five items come into view
                if(!isLoading() &&
                        llm.p() >= ChatsFragment.this.viewModel.getItemCount() - 5) {
                    // The next page is requested only while the view model reports more items and
                    // no load is running.
                    if(ChatsFragment.this.viewModel.isMoreAvailable())
                        ChatsFragment.this.viewModel.loadNextPage();
                }
            }
        });

        // A tap on the header goes to onRetryClick.
        this.getHeaderView().setOnClickListener(this::onRetryClick);

        UiHelper.attachScrollFade(this.recyclerView, this.contentView);
        return this.recyclerView;
    }

    private void onRetryClick(View v) {
        // With no items nothing happens.
        if (this.viewModel.getItemCount() != 0) this.recyclerView.d(0);
    }

    @Override
    public boolean handleBackPress() {
        LinearLayoutManager llm = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        if (llm.n() == 0) return false;

        this.recyclerView.d(0);
        return true;
    }

    @Override
    protected boolean isCacheable() {
        return false;
    }

    @Override
    public CharSequence getTitle() {
        // An empty title.
        return "";
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
