/*
 * Shows a paged list of friend requests, incoming or outgoing depending on the "out" argument,
 * with accept and decline buttons for incoming requests and only a decline button for outgoing
 * ones. loadData fetches pages of 100 into requests, the scroll listener asks for the next page
 * when the last row is visible, and onBeforeReload resets paging. The adapter reads from
 * filteredRequests while a search query is active and from requests otherwise, so every index
 * lookup goes through that same switch. Online and offline events update rows in place, and a
 * successful accept or decline removes the row.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.OnlineView;

public class FriendRequestsFragment extends RecyclerListFragment implements Filterable {
    private List<UserProfile> requests = new ArrayList<>();

    private boolean outgoing;
    private boolean filtering;

    /**
     * Holds the matches for the last non-empty query. When the filter clears it becomes an empty
     * immutable list.
     */
    private List<UserProfile> filteredRequests = new ArrayList<>();
    /**
     * Offset of the next page to request. It grows by 100 after each successful page (0, 100, 200,
     * ...).
     */
    private int offset = 0;
    /**
     * Cleared once a page comes back short, which stops the scroll listener from requesting more.
     */
    private boolean hasMore = true;

    public static FriendRequestsFragment newInstance(boolean out) {
        Bundle args = new Bundle();
        args.putBoolean("out", out);

        FriendRequestsFragment fragment = new FriendRequestsFragment();
        fragment.setArguments(args);
        // Also stored in the arguments, which onCreate reads back. That way the value is restored
        // whenever the fragment is rebuilt from its arguments.
        fragment.outgoing = out;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so the online and offline handlers receive events
        // only while the fragment exists.
        EventDispatcher.register(this);
        Bundle args = getArguments();
        // Arguments are required; a fragment not built through newInstance fails here.
        if (args == null) throw new RuntimeException("Arguments is null!");
        outgoing = args.getBoolean("out");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventDispatcher.unregister(this);
    }

    @Override
    public int getTitleRes() {
        // Picks one of two title resources depending on whether outgoing or incoming requests are
        // listed.
        return outgoing ? 2131886814 : 2131886813;
    }

    @Override
    protected void loadData() {
        setLoading(true);
        // Requests 100 requests starting at offset. Showing content or an error is posted to the
        // main handler rather than done inside the callback.
        new GetFriendRequests(offset, 100, outgoing).exec(new ApiCallback<List<UserProfile>>() {
            @Override
            public void onSuccess(List<UserProfile> result) {
                handleRequests(result);
            }

            public void handleRequests(List<UserProfile> result) {
                // A page at offset 0 means a first load or a reload, so older entries are dropped
                // before appending; later pages only append.
                if (offset == 0) requests.clear();
                requests.addAll(result);
                offset += 100;

                // Example: a full page of 100 moves offset from 0 to 100 and keeps hasMore. A page
                // of 37 still moves offset but clears hasMore, ending paging.
                if (result.size() < 100) hasMore = false;

                getMainHandler().post(() -> showContentOnUi());
            }

            private void showContentOnUi() {
                showContent();
            }

            @Override
            public void onFailed(Exception e) {
                // Failure leaves offset, hasMore and the list unchanged, so the next load asks for
                // the same page again.
                e.printStackTrace();
                getMainHandler().post(() -> showErrorOnUi());
            }

            private void showErrorOnUi() {
                showError();
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass creates recyclerView and its layout manager; the cast requires that
        // manager to be a LinearLayoutManager.
        super.createContentView(inflater, container, savedInstanceState);
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page only when no load is running, more pages exist, something is
                // already loaded, and the last visible row is the last row of whichever list is
                // shown. Example: with 100 unfiltered requests, seeing row 99 fetches offset 100.
                if (!isLoading() && hasMore && !requests.isEmpty() && layoutManager.findLastVisibleItemPosition() ==
                        (filtering ? filteredRequests : requests).size() - 1) {
                    loadData();
                }
            }
        });
        return recyclerView;
    }

    @Override
    protected void onBeforeReload() {
        // Resets paging so the next loadData starts at offset 0, which also makes handleRequests
        // clear the old list.
        offset = 0;
        hasMore = true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<RequestViewHolder> adapter = new RecyclerView.Adapter<RequestViewHolder>() {
            @Override
            public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RequestViewHolder holder = new RequestViewHolder(parent);
                // The position is read at click time, not at creation, because the holder is
                // reused for different rows.
                holder.itemView.setOnClickListener(v -> openProfile(holder, v));
                return holder;
            }

            private void openProfile(RequestViewHolder holder, View view) {
                // Indexes the same list the adapter is showing, so a click during filtering opens
                // the filtered row's profile.
                UserProfile profile = (filtering ? filteredRequests : requests).get(holder.getAdapterPosition());
                ProfileFragment frag = new ProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("owner_id", profile.id);
                frag.setArguments(bundle);
                openFragment(frag);
            }

            @Override
            public void onBindViewHolder(RequestViewHolder holder, int position) {
                UserProfile user = (filtering ? filteredRequests : requests).get(position);
                holder.avatar.setImageURI(user.photo100);
                holder.nameView.setText(VerifiedBadges.buildBadgedName(user));
                holder.onlineView.setStatus(OnlineView.statusFromCode(user.onlineType));
                // One callback per bound row serves both accept and decline. On success it removes
                // this user from both lists on the main thread and refreshes the adapter. On
                // failure it only logs, so the row stays.
                ApiCallback removeCallback = new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        getMainHandler().post(() -> removeRequest(user));
                    }

                    private void removeRequest(UserProfile user) {
                        requests.remove(user);
                        filteredRequests.remove(user);
                        getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                };
                // Decline is wired in both modes; only the button label and styling differ.
                holder.declineButton.setOnClickListener((v) -> deleteRequest(user, removeCallback, v));
                // Outgoing rows hide accept and show only the decline button with its own label.
                // Incoming rows show both buttons with separate backgrounds and labels.
                if (outgoing) {
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.VISIBLE);
                    holder.declineButton.setText(2131886204);
                } else {
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.declineButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setText(2131886118);
                    holder.acceptButton.setBackground(DrawableUtils.rippleGradient(2130968963, 2130968964, 2131165318));
                    holder.declineButton.setBackground(DrawableUtils.rippleRounded(2130968751, 2131165318));
                    holder.declineButton.setText(2131886461);
                    holder.acceptButton.setOnClickListener((v) -> acceptRequest(user, removeCallback, v));
                }
            }

            private static void deleteRequest(UserProfile profile, ApiCallback callback, View view) {
                new DeleteFriend(profile.id).exec(callback);
            }

            private static void acceptRequest(UserProfile profile, ApiCallback callback, View view) {
                // Accepting sends AddFriend for the requester's id and shares the row-removing
                // callback with decline.
                new AddFriend(profile.id, null, false).exec(callback);
            }

            @Override
            public int getItemCount() {
                return (filtering ? filteredRequests : requests).size();
            }

            @Override
            public long getItemId(int position) {
                UserProfile profile = (filtering ? filteredRequests : requests).get(position);
                return profile.id;
            }
        };
        // Stable ids are user ids, so a user must appear at most once in the shown list.
        adapter.setHasStableIds(true);
        return adapter;
    }

    @MethodAnnotation
    public void onUserOnline(UserOnlineEvent event) {
        if (event.errorCode != 0) return;
        // Only entries in requests are updated. The filtered list holds the same profile objects,
        // so filtered rows change too.
        for (UserProfile user : requests) {
            if (user.id == event.userId) {
                user.onlineType = event.onlineType;
            }
        }
        getMainHandler().post(() -> notifyOnlineChanged());
    }

    private void notifyOnlineChanged() {
        getAdapter().notifyDataSetChanged();
    }

    @MethodAnnotation
    public void onUserOffline(UserOfflineEvent event) {
        if (event.errorCode != 0) return;
        for (UserProfile user : requests) {
            if (user.id == event.userId) {
                // 0 is the offline code, the same value FriendSelectorScreen tests when choosing
                // between its online label and last-seen text.
                user.onlineType = 0;
            }
        }
        getMainHandler().post(() -> notifyOfflineChanged());
    }

    private void notifyOfflineChanged() {
        getAdapter().notifyDataSetChanged();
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

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return createPlaceholderView(inflater.getContext(), 2131558699);
    }

    @Override
    public void applyFilter(String query) {
        // A non-empty query keeps requests whose lowercased full name or whose screen name
        // contains it. For example, "ann" matches full name "Anna K" via "anna k". Swipe refresh
        // is disabled while filtering; an empty or null query restores the full list and
        // re-enables refresh.
        if (query != null && !query.isEmpty()) {
            List<UserProfile> users = new ArrayList<>();
            for (UserProfile user : requests) {
                if (user.fullName.toLowerCase().contains(query) || user.screenName.contains(query))
                    users.add(user);
            }
            filtering = true;
            // Views and adapter may not exist yet when a filter arrives, hence the null checks in
            // both branches.
            if (getSwipeRefreshLayout() != null)
                getSwipeRefreshLayout().setEnabled(!filtering);
            filteredRequests = users;
            if (getAdapter() != null) getAdapter().notifyDataSetChanged();
        } else {
            filtering = false;
            filteredRequests = Collections.emptyList();
            if (getSwipeRefreshLayout() != null)
                getSwipeRefreshLayout().setEnabled(!filtering);
            if (getAdapter() != null) getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Row views are looked up by field initializers, which run after the super constructor has set
     * itemView to the inflated row layout.
     */
    private class RequestViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView avatar = itemView.findViewById(R.id.avatar);
        TextView nameView = itemView.findViewById(R.id.userTitle);
        OnlineView onlineView = itemView.findViewById(R.id.onlineView);

        TextView acceptButton = itemView.findViewById(R.id.accept);
        TextView declineButton = itemView.findViewById(R.id.decline);

        public RequestViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558540, parent, false));
        }
    }
}
