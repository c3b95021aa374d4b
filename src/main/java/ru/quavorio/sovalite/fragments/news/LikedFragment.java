/*
 * Shows the users who liked one item, identified by type, owner id and item id, in a paged list
 * that fetches more as the user scrolls and keeps online marks current. onLoad requests a page
 * with LikesGetList and merges it into users, while the scroll listener calls onLoad again near
 * the end of the list. onReload resets the paging state. Results and long-poll status changes are
 * both posted to the fragment's handler before they touch the list or refresh the adapter.
 */
package ru.quavorio.sovalite.fragments.news;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.likes.LikesGetList;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.general.FriendsFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.im.LongPollService;
import ru.quavorio.sovalite.utils.generic.VKArrayList;
import ru.quavorio.sovalite.view.OnlineView;

public class LikedFragment extends RecyclerLoaderFragment implements LongPollService.LongPollListener {
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_OWNERID = "owner_id";
    private static final String EXTRA_ITEMID = "item_id";
    /**
     * Page size, also used to detect the end: a page with fewer than 200 entries stops further
     * loading.
     */
    private static final int LOAD_COUNT = 200;

    List<UserProfile> users = new ArrayList<>();
    /**
     * Number of entries requested so far, not received; it becomes the offset of the next request.
     */
    int offset = 0;
    boolean canLoadMore = true;
    private String type;
    private int ownerId;
    private int itemId;

    public static LikedFragment createFragment(String type, int ownerId, int itemId) {
        LikedFragment fragment = new LikedFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TYPE, type);
        args.putInt(EXTRA_OWNERID, ownerId);
        args.putInt(EXTRA_ITEMID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in the app-wide listener list is undone in onDestroy, so the fragment gets
        // no status events after it is destroyed.
        SVApp.longPollListeners.add(this);
        Bundle args = getArguments();
        // Only createFragment puts these values in place, so a fragment created without it fails
        // here instead of requesting likes for zero ids.
        if (args == null)
            throw new RuntimeException("Arguments is null!");
        type = args.getString(EXTRA_TYPE);
        ownerId = args.getInt(EXTRA_OWNERID);
        itemId = args.getInt(EXTRA_ITEMID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SVApp.longPollListeners.remove(this);
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        new LikesGetList(ownerId, itemId, type, offset, LOAD_COUNT).exec(new ApiCallback<VKArrayList<UserProfile>>() {
            @Override
            public void onSuccess(VKArrayList<UserProfile> result) {
                getHandler().post(() -> {
                    // An offset of zero means a first load or a reload, so the old entries are
                    // replaced rather than appended to.
                    if (offset == 0)
                        users.clear();
                    users.addAll(result);
                    // Offset grows by the page size whatever came back. For example, 200 results
                    // move it from 0 to 200, and a later page of 57 results then sets canLoadMore
                    // to false.
                    offset += LOAD_COUNT;
                    if (result.size() < LOAD_COUNT)
                        canLoadMore = false;
                    LikedFragment.this.onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                getHandler().post(LikedFragment.this::onError);
            }
        });
    }

    @Override
    protected View createInnerView() {
        super.createInnerView();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads the next page once the last row is visible, e.g. position 199 with 200
                // users. The isLoading check stops a second request while one is pending, and the
                // empty check keeps the first load with the base class.
                if (!isLoading() && canLoadMore && !users.isEmpty() && layoutManager.findLastVisibleItemPosition() == users.size() - 1)
                    onLoad();
            }
        });
        return recycler;
    }

    @Override
    protected void onReload() {
        // Clearing offset makes the next successful load replace the list, and the end-of-list
        // flag is cleared so scrolling can page again.
        offset = 0;
        canLoadMore = true;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter adapter = new RecyclerView.Adapter<FriendsFragment.UserHolder>() {
            @NonNull
            @Override
            public FriendsFragment.UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new FriendsFragment.UserHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull FriendsFragment.UserHolder holder, int position) {
                UserProfile usr = users.get(position);
                holder.avatar.setImageURI(usr.photo100);
                holder.name.setText(DataSync.formatVerified(usr));
                holder.itemView.setOnClickListener(view -> {
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();
                    // The profile screen receives the liked user's id under the owner_id key.
                    args.putInt("owner_id", usr.userId);
                    fragment.setArguments(args);
                    ((ContainerActivity) getActivity()).navigate(fragment);
                });
                holder.online.setStatus(OnlineView.parseStatus(usr.online));
            }

            @Override
            public int getItemCount() {
                return users.size();
            }

            @Override
            public long getItemId(int position) {
                // Stable ids come from userId, so each user should appear at most once in the
                // list.
                return users.get(position).userId;
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    public void onUserOnline(int userId, int online, int flags) {
        // Only events with zero flags update the list; all others are ignored.
        if (flags != 0)
            return;
        for (UserProfile usr : users) {
            if (usr.userId == userId) {
                usr.online = online;
            }
        }
        // The whole adapter is refreshed even when no listed user matched, and the refresh is
        // posted to the handler so it follows any pending page merge.
        getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
    }

    @Override
    public void onUserOffline(int userId, int flags) {
        if (flags != 0)
            return;
        for (UserProfile usr : users) {
            if (usr.userId == userId) {
                usr.online = 0;
            }
        }
        getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
    }

    @Override
    public int getTitleResId() {
        return R.string.liked;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
