/*
 * Shows a user's friends in a RecyclerView, loading them 100 at a time through FriendsGet and
 * appending each page to one shared list. A scroll listener asks for the next page when the last
 * friend becomes visible. onReload resets paging so that the next first page replaces the list.
 * Between onCreate and onDestroy the fragment is registered for long-poll events and updates
 * friends' online state from them, posting adapter refreshes to its handler. Tapping a row opens
 * that user's profile.
 */
package ru.quavorio.sovalite.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.friends.FriendsGet;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.im.LongPollService;
import ru.quavorio.sovalite.view.OnlineView;

public class FriendsFragment extends RecyclerLoaderFragment implements LongPollService.LongPollListener {
    private static final String EXTRA_USERID = "user_id";
    /**
     * Shared by the adapter, the page loader and the long-poll callbacks.
     */
    List<UserProfile> friends = new ArrayList<>();
    /**
     * The count of friends requested so far, advanced by 100 after each successful page.
     */
    int offset = 0;
    boolean canLoadMore = true;
    private int accountID;

    public static FriendsFragment createFragment(int user_id) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_USERID, user_id);
        FriendsFragment fr = new FriendsFragment();
        fr.setArguments(args);
        return fr;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SVApp.longPollListeners.add(this);
        // Expects the arguments set by createFragment. The id is passed to FriendsGet as the owner
        // of the list.
        accountID = getArguments().getInt(EXTRA_USERID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SVApp.longPollListeners.remove(this);
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        new FriendsGet(accountID, offset, 100).exec(new ApiCallback<List<UserProfile>>() {
            @Override
            public void onSuccess(List<UserProfile> res) {
                // The list is cleared only when a first page arrives, so the previous items stay
                // shown during a reload.
                if (offset == 0) friends.clear();
                friends.addAll(res);
                offset += 100;
                // With 250 friends, the pages hold 100, 100 and 50 items, and the third page stops
                // paging. With exactly 200, a third request returns 0 items and stops paging.
                if (res.size() < 100) canLoadMore = false;
                getHandler().post(FriendsFragment.this::onLoaded);
            }

            @Override
            public void onFailed(Exception e) {
                getHandler().post(FriendsFragment.this::onError);
            }
        });
    }

    @Override
    protected View createInnerView() {
        super.createInnerView();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the last visible position equals the last friend, for example
                // position 99 of 100. The isLoading check keeps a page already in flight from
                // being requested twice.
                if (!isLoading() && canLoadMore && !friends.isEmpty() && manager.findLastVisibleItemPosition() == friends.size() - 1)
                    onLoad();
            }
        });
        return recycler;
    }

    @Override
    protected void onReload() {
        // Only the paging state is reset here. The old list is cleared in onSuccess once offset 0
        // loads.
        offset = 0;
        canLoadMore = true;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<UserHolder> adapter = new RecyclerView.Adapter<UserHolder>() {
            @Override
            public @NonNull
            UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new UserHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull UserHolder holder, int position) {
                final UserProfile profile = friends.get(position);
                holder.avatar.setImageURI(profile.photo100);
                holder.name.setText(DataSync.formatVerified(profile));
                // Opens ProfileFragment with the friend's id as "owner_id". The cast requires the
                // host activity to be a ContainerActivity.
                holder.itemView.setOnClickListener((v) -> {
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();
                    args.putInt("owner_id", profile.userId);
                    fragment.setArguments(args);
                    ((ContainerActivity) getActivity()).navigate(fragment);
                });
                // profile.online holds the raw flags from the API or the long-poll events, and
                // OnlineView.parseStatus turns them into a status.
                holder.online.setStatus(OnlineView.parseStatus(profile.online));
            }

            @Override
            public int getItemCount() {
                return friends.size();
            }

            @Override
            public long getItemId(int position) {
                // Stable ids use userId, which needs the setHasStableIds call below.
                return friends.get(position).userId;
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    public void onUserOnline(int userId, int flags, int online_mobile) {
        // Only events whose online_mobile value is 0 update the list. Any other value leaves it
        // unchanged, and the flags value is stored as the friend's online state.
        switch (online_mobile) {
            case 0:
                for (UserProfile profile : friends)
                    if (profile.userId == userId) profile.online = flags;
                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                break;
        }
    }

    @Override
    public void onUserOffline(int userId, int flags) {
        // Only events with flags 0 mark the friend offline by setting online to 0.
        switch (flags) {
            case 0:
                for (UserProfile profile : friends)
                    if (profile.userId == userId) profile.online = 0;
                // The adapter refresh is posted to the fragment's handler rather than run in the
                // callback.
                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                break;
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.friends;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Holds the avatar, name and online indicator from the user_card layout, found once per
     * inflated row.
     */
    public static class UserHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;
        public OnlineView online;

        public UserHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_card, parent, false));
            avatar = itemView.findViewById(R.id.user_avatar);
            name = itemView.findViewById(R.id.user_name);
            online = itemView.findViewById(R.id.user_online);
        }
    }
}
