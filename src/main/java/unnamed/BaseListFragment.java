/*
 * Hosts a paged, scrollable list whose items, load state and paging come from a view model shared
 * by the whole activity, with the concrete view model class picked by each subclass. onCreate must
 * run first: it restores the account id, obtains the view model and registers for account changes.
 * The view model's item and load-state updates drive adapter refreshes and the loading, content
 * and error states. Scrolling near the end requests the next page, and a switch to a different
 * account resets the view model and reloads from the top.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.view.recycler.InsetDecoration;

public abstract class BaseListFragment extends BaseLoadingFragment implements AccountListener, BackPressHandler {
    /**
     * Obtained through ViewModelProviders with the activity as owner, so fragments of the same
     * subclass in one activity share one instance.
     */
    private BaseListViewModel viewModel;
    private RecyclerView recyclerView;
    /**
     * Id of the account the loaded items belong to; it is saved in the state bundle so that a
     * recreated fragment does not treat the current account as a new one.
     */
    private int accountId;
    /**
     * Kept so that each toolbar layout pass can remove the old inset before adding a new one;
     * otherwise insets would pile up.
     */
    private InsetDecoration itemDecoration;
    private AttachmentHolder attachmentHolder = new AttachmentHolder();

    protected abstract Class<? extends BaseListViewModel> getViewModelClass();

    @Override
    public void onAccountChanged(AccountInfo oldItem, AccountInfo newItem) {
        // Only a change to a different id clears and reloads; a notification for the same account
        // leaves the list as it is.
        if (newItem.id != accountId) {
            accountId = newItem.id;
            viewModel.reset();
            onRefresh();
        }
    }

    @Override
    protected View createShimmerView() {
        return ShimmerLoadingFragment.createPlaceholderView(getContext(), R.layout.placeholder_post);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getInt("account");
        }
        // requireNonNull makes creation fail fast if the fragment is not attached to an activity.
        viewModel = androidx.lifecycle.ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(getViewModelClass());
        AccountManager.addListener(this);
        attachmentHolder.attach(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers use the fragment as lifecycle owner, so updates stop once it is
        // destroyed.
        viewModel.getItems().observe(this, this::onItemsChanged);
        viewModel.getLoadState().observe(this, this::onLoadStateChanged);
        getToolbar().addOnLayoutChangeListener(this::onLayoutChange);
    }

    /**
     * The new list itself is ignored; every change rebinds the whole adapter.
     */
    private void onItemsChanged(ArrayList arrayList) {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void onLoadStateChanged(LoadState loadState) {
        switch (loadState) {
            case LOADING: {
                showLoading();
                break;
            }
            case LOADED: {
                showContent();
                break;
            }
            case ERROR: {
                showError();
                break;
            }
        }
    }

    // keeps the list and the placeholder below the toolbar
    private void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        int h = getToolbar().getHeight();
        // The toolbar height becomes the top inset of the list, so the first item starts below the
        // toolbar.
        itemDecoration = new InsetDecoration(h, 0, 1, 1);
        recyclerView.addItemDecoration(itemDecoration);
        shimmerLayout.setPadding(0, h, 0, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("account", accountId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AccountManager.removeListener(this);
        // Unregistration mirrors onCreate so the static account listener list does not keep this
        // fragment alive.
        attachmentHolder.detach(getActivity());
    }

    @Override
    protected boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected void onRefresh() {
        viewModel.refresh();
        // recyclerView is created in createListView and may still be null when the account
        // changes.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    protected View createListView() {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setId(R.id.recyclable_list);
        recyclerView.setLayoutManager(new FastScrollLinearLayoutManager(getActivity()));
        // The adapter is bound to the item list the view model holds at this moment.
        WallFragment.attachAdapter(recyclerView, viewModel.getItems().getValue(), viewModel.getProfiles(), viewModel.getGroups(), attachmentHolder);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) BaseListFragment.this.recyclerView.getLayoutManager();
                // load the next page when close to the end of the list
                if (!isLoading() && layoutManager.findLastVisibleItemPosition() >= viewModel.getItemCount() - 5 && viewModel.isMoreAvailable()) {
                    viewModel.loadNextPage();
                }
            }
        });
        getToolbar().setOnClickListener(this::onToolbarClick);
        UiHelper.attachScrollFade(recyclerView, contentView);
        return recyclerView;
    }

    private void onToolbarClick(View v) {
        // Skipped on an empty list so there is no scroll request with no target.
        if (viewModel.getItemCount() != 0)
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public boolean handleBackPress() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Returning false when already at the top or empty lets the back press go on to the host;
        // otherwise the press is consumed by scrolling to the top.
        if (layoutManager.findFirstVisibleItemPosition() == 0 || recyclerView.getAdapter().getItemCount() == 0) {
            return false;
        }
        recyclerView.smoothScrollToPosition(0);
        return true;
    }
}
