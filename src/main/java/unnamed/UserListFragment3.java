/*
 * Lists people for an owner id and pages through them 100 at a time as the user scrolls. The id's
 * sign picks the source: a negative id loads members of the group with the positive id, and any
 * other id loads that user's followers. Each page request passes the current offset. Results are
 * posted to the main handler, which appends them to the shared users list, advances the offset,
 * and sets hasMore to false once a page comes back short. A scroll listener asks for the next page
 * when the last loaded row becomes visible. onBeforeReload resets the paging state so the next
 * load starts over. Tapping a row opens that person's profile.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.OnlineView;

public class UserListFragment3 extends RecyclerListFragment {
    private int userId;
    private List<UserProfile> users = new ArrayList<>();
    /**
     * Offset of the next page to request; it grows by 100 after each successful page.
     */
    private int offset = 0;
    /**
     * Set to false after a short page so the scroll listener stops asking for more.
     */
    private boolean hasMore = true;

    public static UserListFragment3 newInstance(int user_id) {
        Bundle args = new Bundle();
        args.putInt("user_id", user_id);

        UserListFragment3 fragment = new UserListFragment3();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        // Only a positive id gets the friends title; zero and negative ids get the communities
        // title.
        return userId > 0 ? R.string.friends : R.string.communities;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("Arguments is null!");
        }
        userId = args.getInt("user_id");
        // For positive ids the parent fragment must be a BaseTabsFragment, because the cast here
        // has no check.
        if (userId > 0) {
            ((BaseTabsFragment) getParentFragment()).reloadTabs();
        }
    }

    /**
     * The sign of userId selects the request: -42 gives GetGroupMembers for group 42, while 42 or
     * 0 gives GetFollowersRequest for user 42 or 0.
     */
    protected ApiRequest<PagedList<UserProfile>> createRequest(int userId, int offset, int count, String... fields) {
        if (userId < 0) {
            return new GetGroupMembers(-userId, offset, count, fields);
        } else {
            return new GetFollowersRequest(userId, offset, count, fields);
        }
    }

    @Override
    protected void loadData() {
        // Marks a load in progress so the scroll listener does not start a second request for the
        // same page.
        setLoading(true);
        createRequest(userId, offset, 100, "verified", "photo_100").exec(new ApiCallback<PagedList<UserProfile>>() {
            @Override
            public void onSuccess(PagedList<UserProfile> result) {
                // Handled on the main handler, so the users list and the adapter it backs change
                // on the same thread.
                getMainHandler().post(() -> onUsersLoaded(result));
            }

            private void onUsersLoaded(PagedList<UserProfile> result) {
                // An offset of 0 means a first load or a reload, so the old rows are dropped
                // before the new page is added.
                if (offset == 0) {
                    users.clear();
                }
                users.addAll(result);
                // For 250 people the pages hold 100, 100 and 50; after the third page offset is
                // 300 and hasMore is false, so no fourth request is made.
                offset += 100;
                if (result.size() < 100) {
                    hasMore = false;
                }
                refreshList();
            }

            private void refreshList() {
                showContent();
            }

            private void showError() {
                UserListFragment3.this.showError();
            }

            @Override
            public void onFailed(Exception e) {
                getMainHandler().post(this::showError);
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.createContentView(inflater, parent, savedInstanceState);
        // The cast assumes the base class installed a LinearLayoutManager; it is captured once for
        // the listener below.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // request the next page once the last loaded user is reached
                if (!isLoading() && hasMore && !users.isEmpty() && layoutManager.findLastVisibleItemPosition() == users.size() - 1) {
                    // With 100 users loaded, the request fires when position 99 is the last
                    // visible row and the previous load is no longer marked as loading.
                    loadData();
                }
            }
        });
        recyclerView.setHasFixedSize(true);
        // Returns the list view itself, not the result of super.createContentView.
        return recyclerView;
    }

    @Override
    protected void onBeforeReload() {
        // Resets the paging state so the next loadData requests offset 0, which clears users
        // before adding the fresh page.
        offset = 0;
        hasMore = true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<FriendSelectorScreen.UserViewHolder> adapter = new RecyclerView.Adapter<FriendSelectorScreen.UserViewHolder>() {
            @Override
            public FriendSelectorScreen.UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new FriendSelectorScreen.UserViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(FriendSelectorScreen.UserViewHolder holder, int position) {
                UserProfile user = users.get(position);
                holder.avatar.setImageURI(user.photo100);
                holder.avatar.setCurrentAvatar(user);
                holder.nameView.setText(VerifiedBadges.buildBadgedName(user));
                holder.itemView.setOnClickListener(v -> openProfile(user, v));
                // Any status other than NONE is shown as the PC online indicator; a missing status
                // counts as offline.
                if (user.onlineStatus != null && user.onlineStatus.status != null && !user.onlineStatus.status.equals(UserProfile.OnlineStatus.StatusType.NONE))
                    holder.onlineView.setStatus(OnlineView.Status.ONLINE_PC);
                else
                    holder.onlineView.setStatus(OnlineView.Status.OFFLINE);
            }

            private void openProfile(UserProfile user, View v) {
                ProfileFragment profileFragment = new ProfileFragment();

                Bundle args = new Bundle();
                // The profile screen receives the person's id under "owner_id".
                args.putInt("owner_id", user.id);
                profileFragment.setArguments(args);

                ((MainActivity2) getActivity()).showFragment(profileFragment);
            }

            @Override
            public int getItemCount() {
                return users.size();
            }

            @Override
            public long getItemId(int position) {
                // The person's id is the row id, which stable ids need to keep rows matched when
                // the list changes.
                return users.get(position).id;
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }
}
