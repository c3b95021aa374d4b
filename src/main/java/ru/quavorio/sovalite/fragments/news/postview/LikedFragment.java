/*
 * Lists the users who liked one item, identified by type, owner id and item id from the fragment
 * arguments. Pages are fetched with LikesGetList in steps of LOAD_COUNT. The users list, offset
 * and canLoadMore are shared between onLoad, the scroll listener and onReload. Each reply is
 * merged into users on the handler thread before onLoaded is called. Scrolling to the last row
 * pulls the next page until a short page arrives. Tapping a row opens that user's profile.
 */
package ru.quavorio.sovalite.fragments.news.postview;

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
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.likes.LikesGetList;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.friends.FriendsFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.utils.generic.VKArrayList;
import ru.quavorio.sovalite.view.OnlineView;

public class LikedFragment extends RecyclerLoaderFragment implements SLRootFragment {
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_OWNERID = "owner_id";
    private static final String EXTRA_ITEMID = "item_id";

    /**
     * Page size sent with each request; a reply shorter than this is treated as the last page.
     */
    private static final int LOAD_COUNT = 200;

    private String type;
    private int ownerId;
    private int itemId;

    /**
     * Backing data for the adapter; it is cleared and appended only inside the handler post in
     * onSuccess.
     */
    private List<UserProfile> users = new ArrayList<>();

    /**
     * Offset for the next request, advanced by LOAD_COUNT after every successful page: 0, then
     * 200, then 400.
     */
    private int offset = 0;
    /**
     * Set to false once a page returns fewer than LOAD_COUNT users, which stops scroll-triggered
     * loads until onReload sets it back.
     */
    private boolean canLoadMore = true;

    /**
     * Packs the type, owner id and item id into the arguments that onCreate reads back; onCreate
     * throws if a fragment has no arguments at all.
     */
    public static LikedFragment createFragment(String type, int ownerId, int itemId) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_TYPE, type);
        bundle.putInt(EXTRA_OWNERID, ownerId);
        bundle.putInt(EXTRA_ITEMID, itemId);
        LikedFragment frag = new LikedFragment();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            type = args.getString(EXTRA_TYPE);
            ownerId = args.getInt(EXTRA_OWNERID);
            itemId = args.getInt(EXTRA_ITEMID);
        } else
            throw new RuntimeException("Arguments is null!");
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        new LikesGetList(ownerId, itemId, type, offset, LOAD_COUNT).exec(new ApiCallback<VKArrayList<UserProfile>>() {
            @Override
            public void onSuccess(VKArrayList<UserProfile> data) {
                // Captured before offset advances, so a request that started at offset 0 replaces
                // the list instead of appending to it. Example: after onReload, a 150-user reply
                // clears the old rows, moves offset to 200 and ends paging.
                final boolean reset = offset == 0;
                LikedFragment.this.offset += LOAD_COUNT;
                if (data.size() < LOAD_COUNT) {
                    canLoadMore = false;
                }
                // The list shared with the adapter is changed inside this post, together with the
                // onLoaded call.
                getHandler().post(() -> {
                    if (reset) {
                        users.clear();
                    }
                    users.addAll(data);
                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // On failure, offset and canLoadMore are left unchanged, so the next load asks for
                // the same page again.
                getHandler().post(LikedFragment.this::onError);
            }
        });
    }

    @Override
    protected View createInnerView() {
        super.createInnerView();
        // Infinite scroll: when the row at users.size() - 1 becomes visible and no load is
        // running, the next page is requested. For example, with 200 rows, seeing position 199
        // loads offset 200.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                RecyclerView.LayoutManager llm = recyclerView.getLayoutManager();
                // This cast requires the recycler to use a LinearLayoutManager.
                LinearLayoutManager lm = (LinearLayoutManager) llm;
                if (!isLoading() && canLoadMore && !users.isEmpty() && lm.findLastVisibleItemPosition() == users.size() - 1)
                    onLoad();
            }
        });
        return recycler;
    }

    @Override
    protected void onReload() {
        // Resets only the paging state; users keeps its old rows until the first page of the
        // reload arrives and clears them.
        this.offset = 0;
        this.canLoadMore = true;
    }

    @Override
    @NonNull
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<FriendsFragment.UserHolder> adapter = new RecyclerView.Adapter<FriendsFragment.UserHolder>() {
            @NonNull
            @Override
            public FriendsFragment.UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new FriendsFragment.UserHolder(parent);
            }

            @Override
            public void onBindViewHolder(final @NonNull FriendsFragment.UserHolder holder, int position) {
                final UserProfile item = users.get(position);
                holder.avatar.setImageURI(item.photo100);
                holder.name.setText(DataSync.formatVerified(item));
                // A tap opens ProfileFragment with this user's id passed under owner_id.
                holder.itemView.setOnClickListener(v -> {
                    ProfileFragment frag = new ProfileFragment();
                    Bundle args = new Bundle();
                    args.putInt("owner_id", item.userId);
                    frag.setArguments(args);
                    ((ContainerActivity) getActivity()).navigate(frag);
                });
                holder.online.setStatus(OnlineView.parseStatus(item.online));
            }

            @Override
            public int getItemCount() {
                return users.size();
            }

            @Override
            public long getItemId(int position) {
                return users.get(position).userId;
            }
        };
        // Item ids come from userId through getItemId.
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    public int getTitleResId() {
        return R.string.liked;
    }

    @Override
    public boolean scrollToTop() {
        recycler.smoothScrollToPosition(0);
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }
}
