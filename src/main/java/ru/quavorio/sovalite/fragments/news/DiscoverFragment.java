/*
 * Shows the discover feed from the activity-scoped DiscoverViewModel in a recycler, with the same
 * scroll loading, state display and toolbar padding as the general news feed. A search bar is also
 * inflated into the toolbar container and driven by a grouped search component, which takes over
 * back presses and navigation bar padding. onCreate has to run before createInnerView and
 * onViewCreated because both use mViewModel, and setupSearch relies on the search bar being
 * inflated first. Unlike the abstract news fragment, an account switch reloads the feed without
 * clearing the view model first.
 */
package ru.quavorio.sovalite.fragments.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountChangeListener;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.BetterLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.components.DiscoverSearchComponent;
import ru.quavorio.sovalite.fragments.components.GrouppedSearchComponent;
import ru.quavorio.sovalite.fragments.news.categories.NewsFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.viewmodels.news.DiscoverViewModel;

public class DiscoverFragment extends BetterLoaderFragment implements AccountChangeListener, SLRootFragment {
    /**
     * With 30 entries, a load starts once the last visible position reaches 25.
     */
    private static final int LOAD_MORE_RANGE = 5;

    private RecyclerView recycler;
    private DiscoverViewModel mViewModel;
    /**
     * Owns the search bar UI; it is attached in setupSearch and told about creation, padding
     * changes and back presses by this fragment.
     */
    private GrouppedSearchComponent searchComponent = new DiscoverSearchComponent();
    private RecyclableAttachmentViewsPool attachmentViewsPool = new RecyclableAttachmentViewsPool();
    private int mAccountId;
    private RecyclerTopBottomPaddingDecoration mPaddingDecoration;

    @Override
    public CharSequence getTitle() {
        // An empty title, so the toolbar shows the search bar instead of text.
        return "";
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public void onAccountChanged(Account oldAccount, Account newAccount) {
        // Reloads only when the account id differs from the one saved; onReloadRequest copes with
        // a recycler that is still null.
        if (newAccount.id == mAccountId) return;
        mAccountId = newAccount.id;
        onReloadRequest();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mAccountId = savedInstanceState.getInt("account");
        }
        // Scoped to the activity, so the discover entries outlive a recreation of this fragment.
        mViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(DiscoverViewModel.class);
        AccountsManager.registerListener(this);
        attachmentViewsPool.attachReceiver(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every change of the entries live data redraws the whole list.
        mViewModel.getDiscoverEntries().observe(this, entries -> {
            recycler.getAdapter().notifyDataSetChanged();
        });

        mViewModel.getState().observe(this, loaded -> {
            switch (loaded) {
                case LOADING:
                    loading();
                    break;
                case LOADED:
                    loaded();
                    break;
                case ERROR:
                    error();
                    break;
            }
        });

        // Each toolbar layout swaps in a decoration sized to the current toolbar height; removing
        // the previous one keeps paddings from adding up.
        getToolbar().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mPaddingDecoration != null)
                recycler.removeItemDecoration(mPaddingDecoration);
            mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getToolbar().getHeight(), 0, 1, 1);
            recycler.addItemDecoration(mPaddingDecoration);
        });

        // Inflation has to come before setupSearch, which finds R.id.search_bar inside
        // toolbarContainer.
        LayoutInflater.from(view.getContext()).inflate(R.layout.discover_search_bar, toolbarContainer, true);
        setupSearch();
        // Also called from onViewStateRestored, so the component runs its creation step again
        // after saved view state is applied.
        searchComponent.onCreated();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        searchComponent.onCreated();
    }

    private void setupSearch() {
        // Needs both the inflated search bar and the fragment's own view, so it can only run after
        // the view exists.
        searchComponent.attach(toolbarContainer.findViewById(R.id.search_bar), getView().findViewById(R.id.container), getChildFragmentManager());
    }

    @Override
    public void consumeNavigationBar(int paddingBottom) {
        super.consumeNavigationBar(paddingBottom);
        // Forwards the bottom inset so the search UI is not covered by the navigation bar.
        searchComponent.setBottomPadding(paddingBottom);
    }

    @Override
    public boolean onBackPressed() {
        // The search component decides whether it handles the back press, for example by closing
        // itself.
        return searchComponent.onBack();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("account", mAccountId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountsManager.unregisterListener(this);
        attachmentViewsPool.detachReceiver(getActivity());
    }

    @Override
    protected void onReloadRequest() {
        // Reloads and jumps to the first row without animation; the recycler may still be null.
        mViewModel.reload();
        if (recycler != null)
            recycler.scrollToPosition(0);
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    protected View createInnerView() {
        recycler = new RecyclerView(getActivity());
        recycler.setId(R.id.loader_recycler);
        recycler.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        // The adapter gets the entries list current at creation; later changes are picked up by
        // the observer in onViewCreated.
        NewsFragment.attachRecyclerPostsAdapter(recycler, mViewModel.getDiscoverEntries().getValue(), mViewModel.getProfiles(), mViewModel.getGroups(), attachmentViewsPool);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
                // The isLoading check stops scroll events during a load from starting a second
                // one.
                if (!isLoading() && lm.findLastVisibleItemPosition() >= mViewModel.getEntriesCount() - LOAD_MORE_RANGE && mViewModel.canLoadMore()) {
                    mViewModel.load();
                }
            }
        });
        // A toolbar tap does nothing while the feed is empty.
        getToolbar().setOnClickListener(view -> {
            if (mViewModel.getEntriesCount() == 0)
                return;
            recycler.smoothScrollToPosition(0);
        });
        ViewUtils.attachShadow(recycler, toolbarStroke);
        return recycler;
    }

    @Override
    public boolean scrollToTop() {
        // Returns false when the first row is already visible, so the caller can handle the
        // request another way.
        if (((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() == 0) return false;
        recycler.smoothScrollToPosition(0);
        return true;
    }
}
