/*
 * Shows a scrolling news feed whose entries, profiles, groups and load state live in an
 * activity-scoped view model; subclasses choose that view model through getModel. onCreate has to
 * run before createInnerView and onViewCreated, because both read mViewModel. The recycler built
 * in createInnerView is refreshed by observers of the view model's live data. Scrolling near the
 * end asks the view model for more entries, and reloads, account switches and toolbar taps bring
 * the list back to the top. The attachment view pool is bound to the activity from onCreate until
 * onDestroy.
 */
package ru.quavorio.sovalite.fragments.news;

import android.os.Bundle;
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
import ru.quavorio.sovalite.fragments.news.categories.NewsFragment;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.viewmodels.impl.AbstractNewsViewModel;

public abstract class AbstractNewsFragment extends BetterLoaderFragment implements AccountChangeListener, SLRootFragment {
    /**
     * How many entries from the end the scroll listener starts another load; with 40 entries, the
     * last visible position reaching 35 starts it.
     */
    private static final int LOAD_MORE_RANGE = 5;

    private RecyclerView recycler;
    private AbstractNewsViewModel mViewModel;
    /**
     * Handed to the posts adapter so attachment views can be reused; its receiver is attached in
     * onCreate and detached in onDestroy.
     */
    private RecyclableAttachmentViewsPool attachmentViewsPool = new RecyclableAttachmentViewsPool();
    /**
     * Account the feed was loaded for, restored from saved state so onAccountChanged can ignore a
     * switch to the same account; it stays 0 when nothing was saved.
     */
    private int mAccountId;
    /**
     * Kept so the old decoration can be removed before a new one is added.
     */
    private RecyclerTopBottomPaddingDecoration mPaddingDecoration;

    @Override
    protected View createInnerView() {
        recycler = new RecyclerView(getActivity());
        recycler.setId(R.id.loader_recycler);
        recycler.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        // The adapter receives the entries list held by the live data at this moment; the observer
        // in onViewCreated redraws it when the live data changes.
        NewsFragment.attachRecyclerPostsAdapter(recycler, mViewModel.getDiscoverEntries().getValue(), mViewModel.getProfiles(), mViewModel.getGroups(), attachmentViewsPool);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
                // Loads only when no load is running, the last visible row is within
                // LOAD_MORE_RANGE of the end, and the view model reports more to fetch. The
                // isLoading check stops repeated scroll events from starting several loads at
                // once.
                if (!isLoading() && lm.findLastVisibleItemPosition() >= mViewModel.getEntriesCount() - LOAD_MORE_RANGE && mViewModel.canLoadMore()) {
                    mViewModel.load();
                }
            }
        });
        getToolbar().setOnClickListener(view -> {
            // An empty feed has nothing to scroll to, so the tap is ignored.
            if (mViewModel.getEntriesCount() == 0)
                return;
            recycler.smoothScrollToPosition(0);
        });
        ViewUtils.attachShadow(recycler, toolbarStroke);
        return recycler;
    }

    /**
     * The returned class is looked up on the activity's ViewModelProvider, so fragments asking for
     * the same class in one activity share a single instance.
     */
    protected abstract Class<? extends AbstractNewsViewModel> getModel();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mAccountId = savedInstanceState.getInt("account");
        }
        // Scoped to the activity, so the view model and its loaded entries outlive a recreation of
        // this fragment.
        mViewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(getModel());
        AccountsManager.registerListener(this);
        attachmentViewsPool.attachReceiver(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers are bound to the fragment lifecycle, and any change of the entries redraws the
        // whole list.
        mViewModel.getDiscoverEntries().observe(this, entries -> {
            recycler.getAdapter().notifyDataSetChanged();
        });

        // Maps the view model's load state onto the base class's loading, loaded and error
        // display.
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

        // Every toolbar layout rebuilds the decoration so the top padding matches the current
        // toolbar height; removing the old one first keeps paddings from stacking.
        getToolbar().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mPaddingDecoration != null)
                recycler.removeItemDecoration(mPaddingDecoration);
            mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getToolbar().getHeight(), 0, 1, 1);
            recycler.addItemDecoration(mPaddingDecoration);
        });
    }

    @Override
    public abstract int getTitleResId();

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected void onReloadRequest() {
        // onReloadRequest can run before the view exists, for example from onAccountChanged, so
        // the recycler may still be null.
        mViewModel.reload();
        if (recycler != null)
            recycler.scrollToPosition(0);
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public void onAccountChanged(Account oldAccount, Account newAccount) {
        if (newAccount.id == mAccountId) return;
        mAccountId = newAccount.id;
        // Clearing before the reload drops the previous account's entries so they are not shown or
        // appended to.
        mViewModel.clear();
        onReloadRequest();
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
    public boolean scrollToTop() {
        // Returns false when the first row is already visible or the list is empty, leaving the
        // caller to act instead.
        if (((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition() == 0 || recycler.getAdapter().getItemCount() == 0) return false;
        recycler.smoothScrollToPosition(0);
        return true;
    }
}
