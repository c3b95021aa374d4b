/*
 * Shows the user's groups as a paged list, fetched 100 at a time through GroupsGet and drawn with
 * the friends list's row holder. onLoad asks for the page at the current offset. On success the
 * handler appends the results, advances the offset and calls onLoaded, which refreshes the
 * adapter. A scroll listener calls onLoad again once the last row is visible. onReload resets the
 * offset, the flag and the list, so the next load starts from the first page. Tapping a row opens
 * ProfileFragment with the group's id negated as owner_id.
 */
package ru.quavorio.sovalite.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.groups.GroupsGet;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;

public class GroupsFragment extends RecyclerLoaderFragment {
    /**
     * Backing list for the adapter; appended to only inside handler posts and cleared by onReload.
     */
    List<UserProfile> groups = new ArrayList<>();
    /**
     * Offset of the next page; it grows by 100 per successful response however many items came
     * back, giving 0, 100, 200 and so on.
     */
    int offset = 0;
    /**
     * Cleared once a page comes back empty, which stops the scroll listener from asking for more
     * until onReload sets it again.
     */
    boolean canLoadMore = true;

    @Override
    protected void onLoad() {
        new GroupsGet(offset, 100, "verified,photo_100").exec(new ApiCallback<List<UserProfile>>() {
            @Override
            public void onSuccess(List<UserProfile> result) {
                // The list and onLoaded both back the adapter, so they are posted through the
                // handler and not run from the callback directly.
                getHandler().post(() -> {
                    groups.addAll(result);
                    offset += 100;
                    if (result.isEmpty()) canLoadMore = false;
                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                getHandler().post(GroupsFragment.this::onError);
            }
        });
    }

    @Override
    protected View createInnerView() {
        super.createInnerView();

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Asks for the next page only when the final row is on screen, no load is running,
                // and the list is not empty; with 100 groups loaded this fires once position 99 is
                // visible. The empty check means scrolling never starts a load before the first
                // page has arrived.
                if (!isLoading() && canLoadMore && !groups.isEmpty() && lm.findLastVisibleItemPosition() == groups.size() - 1) {
                    onLoad();
                }
            }
        });

        return recycler;
    }

    @Override
    protected void onReload() {
        offset = 0;
        canLoadMore = true;
        groups.clear();
        // Notified at once so the adapter does not keep the row count of the list that was just
        // cleared.
        recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // Guarded because recycler is only built in createInnerView, and a response can be
        // delivered without it.
        if (recycler != null) recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<FriendsFragment.UserHolder>() {
            @NonNull
            @Override
            public FriendsFragment.UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new FriendsFragment.UserHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull FriendsFragment.UserHolder holder, int position) {
                UserProfile user = groups.get(position);
                holder.avatar.setImageURI(user.photo100);
                holder.name.setText(DataSync.formatVerified(user));

                holder.itemView.setOnClickListener(v -> {
                    ProfileFragment fragment = new ProfileFragment();
                    Bundle args = new Bundle();
                    // The owner id is the negated group id, so a group with id 42 opens as owner
                    // -42.
                    args.putInt("owner_id", -user.userId);
                    fragment.setArguments(args);
                    ((ContainerActivity) getActivity()).navigate(fragment);
                });
            }

            @Override
            public int getItemCount() {
                return groups.size();
            }
        };
    }

    @Override
    public int getTitleResId() {
        return R.string.groups;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
