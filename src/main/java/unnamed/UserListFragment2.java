/*
 * Shows a paged list of user profiles fetched with ItemsRequest, using a type, owner id and item
 * id taken from the fragment arguments. loadData asks for 200 entries starting at offset, then
 * appends them on the main handler and advances the offset; a short page ends paging. Scrolling to
 * the last item loads the next page. onBeforeReload resets offset and hasMore so the next load
 * replaces the list, and tapping a row opens ProfileFragment for that user.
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
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.OnlineView;

public class UserListFragment2 extends RecyclerListFragment implements BackPressHandler {
    private String type;
    /**
     * Changed only inside callbacks posted to the main handler, and read by the adapter for
     * counts, ids and binding.
     */
    private List<UserProfile> items = new ArrayList<>();
    /**
     * Start index of the next request; it grows by 200 after each successful page.
     */
    private int offset = 0;
    /**
     * Set to false once a page comes back with fewer than 200 items; onBeforeReload sets it back
     * to true.
     */
    private boolean hasMore = true;
    private int ownerId;
    private int itemId;

    /**
     * The keys written here must match the ones onCreate reads.
     */
    public static UserListFragment2 newInstance(String type, int ownerId, int itemId) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putInt("owner_id", ownerId);
        bundle.putInt("item_id", itemId);
        UserListFragment2 fragment = new UserListFragment2();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if(arguments == null) {
            // A fragment created without arguments, for example not through newInstance, fails
            // here.
            throw new RuntimeException("Arguments is null!");
        } else {
            this.type = arguments.getString("type");
            this.ownerId = arguments.getInt("owner_id");
            this.itemId = arguments.getInt("item_id");
        }
    }

    protected void loadData() {
        this.setLoading(true);
        (new ItemsRequest(this.ownerId, this.itemId, this.type, this.offset, 200)).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                getMainHandler().post(() -> onItemsLoaded((ItemList) result));
            }

            public void onItemsLoaded(ItemList<UserProfile> result) {
                // An offset of 0 means a first load or reload, so the old items are dropped; later
                // pages append.
                if(UserListFragment2.this.offset == 0) {
                    UserListFragment2.this.items.clear();
                }

                UserListFragment2.this.items.addAll(result);
                UserListFragment2.this.offset = UserListFragment2.this.offset + 200;
                // Example: the first page returns 200, so offset becomes 200 and paging continues;
                // the next returns 37, so offset becomes 400 and hasMore turns false.
                if(result.size() < 200) {
                    UserListFragment2.this.hasMore = false;
                }

                UserListFragment2.this.showContent();
            }

            private void handleFailure() {
                UserListFragment2.this.showError();
            }
            public void onFailed(Exception x) {
                // offset and hasMore are left as they were, so a later load asks for the same
                // offset again.
                UserListFragment2.this.getMainHandler().post(this::handleFailure);
            }
        });
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.createContentView(inflater, parent, savedInstanceState);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager llm = (LinearLayoutManager)recyclerView.getLayoutManager();
                // Paging needs no load running, more pages left and a non-empty list; the first
                // page comes through loadData directly.
                if(!UserListFragment2.this.isLoading() && UserListFragment2.this.hasMore && !UserListFragment2.this.items.isEmpty()) {
                    // Exact equality: a load starts only when the last item is the last visible
                    // row.
                    if(llm.findLastVisibleItemPosition() == UserListFragment2.this.items.size() - 1) {
                        UserListFragment2.this.loadData();
                    }
                }
            }
        });
        return this.recyclerView;
    }

    protected void onBeforeReload() {
        // With offset back at 0, the next successful load clears items before adding the new page.
        this.offset = 0;
        this.hasMore = true;
    }

    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<FriendSelectorScreen.UserViewHolder> adapter = new RecyclerView.Adapter() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindUserHolder((FriendSelectorScreen.UserViewHolder) holder, position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createUserHolder(parent, viewType);
            }

            public FriendSelectorScreen.UserViewHolder createUserHolder(ViewGroup parent, int viewType) {
                return new FriendSelectorScreen.UserViewHolder(parent);
            }

            public void bindUserHolder(FriendSelectorScreen.UserViewHolder holder, int position) {
                UserProfile profile = (UserProfile) UserListFragment2.this.items.get(position);
                holder.avatar.setImageURI(profile.photo100);
                holder.nameView.setText(VerifiedBadges.buildBadgedName(profile));
                // The listener is set on every bind and captures that row's profile, so recycled
                // rows open the right user.
                holder.itemView.setOnClickListener((v) -> openProfile(profile, v));
                holder.onlineView.setStatus(OnlineView.statusFromCode(profile.onlineType));
            }

            public int getItemCount() {
                return UserListFragment2.this.items.size();
            }

            public long getItemId(int position) {
                // The user id serves as the stable id, so each user should appear only once in the
                // list.
                return (long)((UserProfile) UserListFragment2.this.items.get(position)).id;
            }

            private void openProfile(UserProfile author, View view) {
                ProfileFragment fragment = new ProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("owner_id", author.id);
                fragment.setArguments(bundle);
                ((MainActivity2) UserListFragment2.this.getActivity()).showFragment(fragment);
            }
        };
        adapter.setHasStableIds(true);
        return adapter;
    }

    public boolean handleBackPress() {
        // Scrolls to the top but returns false, so the back press is still passed on.
        this.recyclerView.smoothScrollToPosition(0);
        return false;
    }

    protected boolean shouldShowLoading() {
        return false;
    }

    public int getTitleRes() {
        return R.string.greetings;
    }

    public boolean isSwipeRefreshEnabled() {
        return true;
    }
}
