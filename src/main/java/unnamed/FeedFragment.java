/*
 * Shares NewsFeedViewModel with its activity, so loaded pages outlive this fragment. The view
 * model's items and load state are observed and copied into the local posts list and into the
 * loading, content or error views. Scrolling near the end asks the view model for the next page.
 * Pull-to-refresh reloads the feed, and back scrolls to the top first.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;

/**
 * The discover feed (bottom tab 1): posts picked for the account, paged by NewsFeedViewModel and
 * shown with the news feed's adapter.
 */
public class FeedFragment extends BaseLoadingFragment implements BackPressHandler {
    /**
     * Owned here and handed to the adapter, so updatePosts refills this same list in place instead
     * of replacing it.
     */
    private List<WallFragment.PostItem> posts = new ArrayList<>();
    private AttachmentHolder attachmentHolder = new AttachmentHolder();
    private RecyclerView recyclerView;
    private NewsFeedViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, not the fragment; requireNonNull makes a detached fragment fail
        // here at once.
        viewModel = ViewModelProviders.of(Objects.requireNonNull(getActivity())).get(NewsFeedViewModel.class);
        // Paired with detach in onDestroy.
        attachmentHolder.attach(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers are bound to the fragment's lifecycle and are removed once it is destroyed.
        viewModel.getItems().observe(this, this::updatePosts);
        viewModel.getLoadState().observe(this, this::onLoadStateChanged);
    }

    private void updatePosts(List<WallFragment.PostItem> postItems) {
        posts.clear();
        posts.addAll(postItems);
        // recyclerView is set in createListView, which must run before the first update arrives.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void onLoadStateChanged(LoadState state) {
        // Any other state leaves the views as they are.
        switch (state) {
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        attachmentHolder.detach(getActivity());
    }

    @Override
    protected View createShimmerView() {
        return ShimmerLoadingFragment.createPlaceholderView(getContext(), 2131558701);
    }

    @Override
    protected View createListView() {
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setId(R.id.list);
        // Typed as LinearLayoutManager so the scroll listener can ask for the last visible
        // position.
        LinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        WallFragment.attachAdapter(recyclerView, posts, viewModel.getProfiles(), viewModel.getGroups(), attachmentHolder);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page once the last visible row is within five rows of the end.
                // For example, with 20 items, reaching position 15 triggers it, unless a load is
                // running or nothing more is available.
                if (!isLoading() && layoutManager.findLastVisibleItemPosition() >= viewModel.getItemCount() - 5
                        && viewModel.isMoreAvailable())
                    viewModel.loadNextPage();
            }
        });
        UiHelper.attachScrollFade(recyclerView, contentView);
        return recyclerView;
    }

    @Override
    public boolean handleBackPress() {
        // If the list is scrolled and not empty, back scrolls to the top and returns true to
        // consume the press. At the top it returns false, so the press passes on.
        if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() != 0 &&
                recyclerView.getAdapter().getItemCount() != 0) {
            recyclerView.smoothScrollToPosition(0);
            return true;
        }
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.discover;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected void onRefresh() {
        // New items arrive through the observer set in onViewCreated.
        viewModel.refresh();
    }

    @Override
    protected boolean isCacheable() {
        return false;
    }
}
