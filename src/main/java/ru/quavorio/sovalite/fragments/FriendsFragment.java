/*
 * Lists friends in a paged RecyclerView. onLoad requests a page at the current offset, appends it
 * to friends and advances offset by 100, and the scroll listener asks for the next page when the
 * last row becomes visible. canLoadMore turns false once a page comes back empty, and further
 * scroll loads stop until onReload resets the offset, the flag and the list. The adapter reads
 * friends directly, so list changes are followed by notifyDataSetChanged, and tapping a row opens
 * ProfileFragment for that user.
 */
package ru.quavorio.sovalite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.friends.FriendsGet;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;

/**
 * Class for displaying user's friends
 */
public class FriendsFragment extends RecyclerLoaderFragment {
    /**
     * Backing list for the adapter, appended to page by page.
     */
    List<UserProfile> friends = new ArrayList<>();
    /**
     * Offset of the next request; it grows by 100 after each successful load, for example 0, then
     * 100, then 200.
     */
    int offset = 0;
    boolean canLoadMore = true;

    @Override
    protected void onLoad() {
        new FriendsGet(offset).exec(new ApiCallback<List<UserProfile>>() {
            @Override
            public void onSuccess(List<UserProfile> list) {
                // The callback may run off the main thread, so the update and onLoaded are posted.
                getHandler().post(() -> {
                    friends.addAll(list);
                    offset += 100;
                    // An empty page marks the end. The offset still grows, but canLoadMore stops
                    // further scroll-triggered loads.
                    if (list.isEmpty()) canLoadMore = false;
                    onLoaded();
                });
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
                // A page is requested only when no load is running, more pages may exist, the list
                // is not empty and the last friend row is visible. For example, with 100 friends
                // it fires when position 99 appears.
                if (!isLoading() && canLoadMore && !friends.isEmpty())
                    if (manager.findLastVisibleItemPosition() == friends.size() - 1) {
                        onLoad();
                    }
            }
        });
        return recycler;
    }

    @Override
    protected void onReload() {
        // Resets paging so the next onLoad starts from the first page, and notifies the adapter so
        // it no longer binds positions of the cleared list.
        offset = 0;
        canLoadMore = true;
        friends.clear();
        recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // The recycler may not exist yet; in that case only the base handling runs.
        if (recycler != null)
            recycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Recycler adapter implementation for this fragment
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<UserHolder>() {
            @NonNull
            @Override
            public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new UserHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull UserHolder holder, int position) {
                // position indexes friends directly, in line with getItemCount.
                UserProfile user = friends.get(position);
                holder.avatar.setImageURI(user.photo100);
                holder.name.setText(DataSync.formatVerified(user));
                holder.itemView.setOnClickListener((v) -> {
                    ProfileFragment profile = new ProfileFragment();
                    Bundle args = new Bundle();
                    // ProfileFragment receives the friend's user id under the owner_id key.
                    args.putInt("owner_id", user.userId);
                    profile.setArguments(args);
                    ((ContainerActivity) getActivity()).navigate(profile);
                });
            }

            @Override
            public int getItemCount() {
                return friends.size();
            }
        };
    }

    @Override
    public int getTitleResId() {
        return R.string.friends;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    public static class UserHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;

        public UserHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_card, parent, false));
            avatar = itemView.findViewById(R.id.user_avatar);
            name = itemView.findViewById(R.id.user_name);
        }
    }
}
