/*
 * Paged, searchable list of profiles for one user id, with a floating button that opens a web page
 * for creating a community. loadData requests pages of 100 through createRequest, which subclasses
 * may override. Results are appended to friends on the main handler. Scrolling to the last row
 * requests the next page until a short page ends paging. applyFilter switches the adapter between
 * friends and a filtered copy, and the adapter, click handler and scroll check all read whichever
 * list isSearching selects.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.OnlineView;

public class UserListFragment extends RecyclerListFragment implements Filterable {
    private int userId;
    /**
     * friends holds every page loaded so far; filteredFriends is a snapshot taken by applyFilter,
     * so pages loaded later appear in it only after the filter is applied again.
     */
    private List<UserProfile> friends = new ArrayList<>(), filteredFriends = new ArrayList<>();
    private boolean isSearching;
    /**
     * Start index of the next page. It grows by 100 per page and is reset to 0 by onBeforeReload.
     */
    private int offset = 0;
    /**
     * Cleared when a page returns fewer than 100 entries, which stops the scroll listener from
     * requesting more.
     */
    private boolean hasMore = true;
    private FloatingActionButton fabButton;

    public static UserListFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        UserListFragment fragment = new UserListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // newInstance and newAdminInstance both supply user_id; a fragment built without arguments
        // fails here.
        if (arguments == null) throw new RuntimeException("Arguments is null!");
        userId = arguments.getInt("user_id");
    }

    /**
     * Hook for subclasses, which can change the request and its parsing while keeping the paging
     * below.
     */
    protected ApiRequest<List<UserProfile>> createRequest(int userId, int offset, int count, String... fields) {
        return new GetGroups(userId, offset, count, fields);
    }


    @Override
    protected void loadData() {
        // The page uses the offset as it stands at call time; the fields ask for verification data
        // and 100px photos.
        createRequest(userId, offset, 100, "verified", "photo_100").exec(new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                // The cast relies on createRequest producing a List of UserProfile.
                handleResult((List<UserProfile>) obj);
            }

            public void handleResult(List<UserProfile> result) {
                // The list backs the adapter, so it is changed on the main handler together with
                // showContent rather than on the callback's thread.
                getMainHandler().post(() -> showContentOnMain(result));
            }

            private void showContentOnMain(List<UserProfile> result) {
                // Offset 0 means a first load or a reload, so earlier pages are dropped. For
                // example, pages of 100, 100 and 37 leave friends at 237 entries, offset at 300
                // and hasMore false.
                if (offset == 0)
                    friends.clear();
                friends.addAll(result);
                offset += 100;
                if (result.size() < 100)
                    hasMore = false;
                showContent();
            }

            private void showErrorOnMain() {
                showError();
            }

            @Override
            public void onFailed(Exception e) {
                // Errors are shown on the main handler, in the same way as results.
                getMainHandler().post(this::showErrorOnMain);
            }
        });
    }

    @Override
    public void setBottomPadding(int padding) {
        super.setBottomPadding(padding);
        // Keeps the button 16dp above the given bottom padding. Before the content view exists,
        // fabButton is null and only the list is padded.
        if (fabButton != null)
            ((ViewGroup.MarginLayoutParams) fabButton.getLayoutParams()).bottomMargin = SVApp.dpToPx(16) + padding;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call creates recyclerView, which is then wrapped in a FrameLayout together
        // with the button; it must run before recyclerView is used.
        super.createContentView(inflater, container, savedInstanceState);
        FrameLayout frame = new FrameLayout(recyclerView.getContext());
        fabButton = new FloatingActionButton(frame.getContext());
        fabButton.setId(R.id.fab);
        fabButton.setImageResource(R.drawable.ic_add_new_24px);
        fabButton.setBackgroundTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.colorPrimary)));
        fabButton.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.colorOnPrimary)));
        fabButton.setOnClickListener(this::onCreateCommunityClick);
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Assumes the base class gave the list a LinearLayoutManager, since the scroll check needs
        // findLastVisibleItemPosition.
        assert manager != null;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A new page is requested only when the last row of the list being shown is
                // visible. While searching this is the filtered list, so with 5 matches, showing
                // index 4 loads the next page of friends.
                if (isLoading() || !hasMore || friends.isEmpty()) return;
                if (manager.findLastVisibleItemPosition() == (isSearching ? filteredFriends : friends).size() - 1) {
                    reloadSilently();
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        frame.addView(recyclerView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(SVApp.dpToPx(16));
        params.bottomMargin = SVApp.dpToPx(16);
        // The button sits in the bottom end corner, which follows the layout direction.
        params.gravity = Gravity.END | Gravity.BOTTOM;
        frame.addView(fabButton, params);
        return frame;
    }

    private void onCreateCommunityClick(View view) {
        openFragment(UrlWebFragment.newInstanceFromTemplate("https://%s/community_create/?lang=%s"));
    }

    @Override
    protected void onBeforeReload() {
        // Resets paging so the next loadData starts at 0 and replaces the list rather than
        // appending to it.
        offset = 0;
        hasMore = true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<FriendSelectorScreen.UserViewHolder> adapter = new RecyclerView.Adapter<FriendSelectorScreen.UserViewHolder>() {
            @Override
            public void onBindViewHolder(FriendSelectorScreen.UserViewHolder holder, int position) {
                bindUser(holder, position);
            }

            @Override
            public FriendSelectorScreen.UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            public FriendSelectorScreen.UserViewHolder createHolder(ViewGroup parent, int viewType) {
                FriendSelectorScreen.UserViewHolder holder = new FriendSelectorScreen.UserViewHolder(parent);
                // The position is read at click time, so a holder rebound to another row opens the
                // right profile.
                holder.itemView.setOnClickListener(view -> onItemClick(holder, view));
                return holder;
            }

            private void onItemClick(FriendSelectorScreen.UserViewHolder holder, View view) {
                UserProfile p = (isSearching ? filteredFriends : friends).get(holder.getAdapterPosition());
                ProfileFragment fragment = new ProfileFragment();
                Bundle args = new Bundle();
                args.putInt("owner_id", p.getOwnerId());
                fragment.setArguments(args);
                openFragment(fragment);
            }

            private void bindUser(FriendSelectorScreen.UserViewHolder holder, int position) {
                UserProfile p = (isSearching ? filteredFriends : friends).get(position);
                holder.avatar.setImageURI(p.photo100);
                holder.avatar.setCurrentAvatar(p);
                holder.nameView.setText(VerifiedBadges.buildBadgedName(p));
                // A null or unknown status shows as offline. Every known status other than NONE shows as ONLINE_PC.
                if (p.onlineStatus == null || p.onlineStatus.status == null || p.onlineStatus.status.equals(UserProfile.OnlineStatus.StatusType.NONE)) {
                    holder.onlineView.setStatus(OnlineView.Status.OFFLINE);
                } else {
                    holder.onlineView.setStatus(OnlineView.Status.ONLINE_PC);
                }
            }

            @Override
            public int getItemCount() {
                return (isSearching ? filteredFriends : friends).size();
            }

            @Override
            public long getItemId(int position) {
                return (isSearching ? filteredFriends : friends).get(position).id;
            }
        };
        // Stable ids come from each profile's id through getItemId.
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    public void applyFilter(String filter) {
        // An empty or null filter ends the search and turns swipe refresh back on. The null checks
        // allow this to run before the view exists.
        if (filter == null || filter.isEmpty()) {
            isSearching = false;
            filteredFriends = Collections.emptyList();
            if (getSwipeRefreshLayout() != null) getSwipeRefreshLayout().setEnabled(!isSearching);
            if (getAdapter() != null) getAdapter().notifyDataSetChanged();
            return;
        }
        List<UserProfile> filteredList = new ArrayList<>();
        for (UserProfile profile : friends) {
            // The name is lowercased before matching, but screenName and the filter are used as
            // given. For example, the filter "ann" matches the name "Anna".
            if (profile.name.toLowerCase().contains(filter) || profile.screenName.contains(filter))
                filteredList.add(profile);
        }
        isSearching = true;
        // Swipe refresh stays off for as long as a filter is active.
        getSwipeRefreshLayout().setEnabled(!isSearching);
        filteredFriends = filteredList;
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        // Placeholder view shown as the header, from view_people_placeholder.
        return createPlaceholderView(inflater.getContext(), R.layout.view_people_placeholder);
    }

    @Override
    public int getTitleRes() {
        return R.string.my_friends;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    protected boolean usesShimmer() {
        return true;
    }
}
