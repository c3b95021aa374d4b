/*
 * Shows a paged list of a user's friends and, through arguments, doubles as a picker. With
 * "selectable" or "selectable_multi" set, it adds a done button that returns the selected ids to
 * the hosting activity, and back cancels instead. Pages of 100 come from createRequest, which
 * subclasses override to list other sets of users, and are stored in users; scrolling to the last
 * row calls reloadSilently, and onBeforeReload resets paging. In multi-select mode each row has a
 * checkbox whose state lives in selectedIds, seeded from the "ids" argument. A search query
 * switches the adapter to filteredUsers, and online and offline events update the shared profile
 * objects in place.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.OnlineView;
import ru.quavorio.sovalite.view.VectorCompatImageView;

public class FriendSelectorScreen extends RecyclerListFragment implements Filterable {
    /**
     * Whose friends are listed; it also chooses the sort order in createRequest.
     */
    private int userId;
    /**
     * Either flag turns on the done button and the cancel-on-back behaviour. multiSelect also adds
     * checkboxes and turns row clicks into checkbox toggles.
     */
    private boolean selectable, multiSelect;
    /**
     * Used only in multi-select: hides the checkbox for users blacklisted in either direction.
     */
    private boolean disableBlacklisted;
    private boolean filtering;
    /**
     * Protected so subclasses can edit the loaded list, as OnlineFriendsFragment does on offline
     * events.
     */
    protected List<UserProfile> users = new ArrayList<>();

    private List<UserProfile> filteredUsers = new ArrayList<>();
    /**
     * Holds selected ids independent of what is currently shown, so selections survive filtering
     * and scrolling; onDoneClick returns it.
     */
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    private int offset = 0;
    private boolean hasMore = true;

    public static FriendSelectorScreen newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("user_id", userId);

        FriendSelectorScreen fragment = new FriendSelectorScreen();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventDispatcher.register(this);
        Bundle args = getArguments();
        if (args == null) throw new RuntimeException("Arguments is null!");
        userId = args.getInt("user_id");
        selectable = args.getBoolean("selectable", false);
        multiSelect = args.getBoolean("selectable_multi", false);
        disableBlacklisted = args.getBoolean("disable_blacklisted", false);
        // Seeds the selection with ids passed in by the caller, so those users start checked. A
        // missing list falls back to empty.
        selectedIds = args.getIntegerArrayList("ids");
        if (selectedIds == null) selectedIds = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventDispatcher.unregister(this);
    }

    @Override
    public int getTitleRes() {
        return 2131886441;
    }

    @Override
    protected void loadData() {
        setLoading(true);
        // Fetches 100 users from offset through whatever request the concrete class builds.
        createRequest(userId, offset, 100).exec(new ApiCallback<List<UserProfile>>() {
            @Override
            public void onSuccess(List<UserProfile> result) {
                handleUsers(result);
            }

            public void handleUsers(List<UserProfile> result) {
                // A page at offset 0 replaces the list; later pages append. A page shorter than
                // 100 ends paging, for example 100 then 42 leaves offset at 200 with hasMore
                // false.
                if (offset == 0) users.clear();
                users.addAll(result);
                offset += 100;

                if (result.size() < 100) hasMore = false;

                getMainHandler().post(() -> showContentOnUi());
            }

            private void showContentOnUi() {
                showContent();
            }

            @Override
            public void onFailed(Exception e) {
                // Failure keeps paging state untouched, so the same offset is tried on the next
                // load.
                getMainHandler().post(() -> showErrorOnUi());
            }

            private void showErrorOnUi() {
                showError();
            }
        });
    }

    protected ApiRequest<List<UserProfile>> createRequest(int userId, int offset, int count) {
        // The signed-in user's own friends are requested in HINTS order, anyone else's in NAME
        // order.
        return new GetFriends(userId, userId == AccountManager.getCurrentId() ? GetFriends.FriendsOrder.HINTS : GetFriends.FriendsOrder.NAME, offset, count);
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
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.createContentView(inflater, container, savedInstanceState);
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Triggers only when idle, more pages exist, the list is non-empty, and the last
                // visible row is the last row of the list being shown.
                if (!isLoading() && hasMore && !users.isEmpty() && layoutManager.findLastVisibleItemPosition() ==
                        (filtering ? filteredUsers : users).size() - 1) {
                    reloadSilently();
                }
            }
        });
        return recyclerView;
    }

    @Override
    protected void onBeforeReload() {
        offset = 0;
        hasMore = true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<UserViewHolder> adapter = new RecyclerView.Adapter<UserViewHolder>() {
            @Override
            public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                UserViewHolder holder = new UserViewHolder(parent);
                // The click behaviour is fixed when the holder is created. Rows open the profile
                // normally and toggle the checkbox in multi-select mode.
                if (!multiSelect) {
                    holder.itemView.setOnClickListener(v -> openProfile(holder, v));
                } else {
                    holder.itemView.setOnClickListener(v -> toggleCheckbox(holder, v));
                }
                return holder;
            }

            private void openProfile(UserViewHolder holder, View view) {
                UserProfile profile = (filtering ? filteredUsers : users).get(holder.getAdapterPosition());
                ProfileFragment frag = new ProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("owner_id", profile.id);
                frag.setArguments(bundle);
                openFragment(frag);
            }

            private static void toggleCheckbox(UserViewHolder holder, View view) {
                // Flipping the checkbox fires the change listener attached in onBindViewHolder,
                // which is what updates selectedIds.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            }

            @Override
            public void onBindViewHolder(UserViewHolder holder, int position) {
                UserProfile user = (filtering ? filteredUsers : users).get(position);
                holder.avatar.setImageURI(user.photo100);
                holder.avatar.setCurrentAvatar(user);
                holder.nameView.setText(VerifiedBadges.buildBadgedName(user));
                holder.subtitleView.setVisibility(View.VISIBLE);
                // Online users get a fixed string; others get a last-seen text built from the
                // profile.
                holder.subtitleView.setText(user.onlineType != 0 ? getString(2131886681) : TimeFormatUtils.formatLastSeen(user));
                if (multiSelect) {
                    holder.checkBox.setVisibility(disableBlacklisted && (user.blacklisted || user.blacklistedByMe) ? View.GONE : View.VISIBLE);
                    // Checked state is restored from selectedIds on every bind because holders are
                    // reused. It is set before this row's listener is attached, so restoring it
                    // does not change the selection.
                    holder.checkBox.setChecked(selectedIds.contains(user.id));
                    holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectionChanged(user, buttonView, isChecked));
                }
                holder.onlineView.setStatus(OnlineView.statusFromCode(user.onlineType));
            }

            private void onSelectionChanged(UserProfile user, CompoundButton buttonView, boolean isChecked) {
                // The contains checks keep ids unique and skip no-op changes. The cast to Integer
                // makes remove drop the value, not the element at index user.id.
                if (isChecked && !selectedIds.contains(user.id)) {
                    selectedIds.add(user.id);
                } else if (!isChecked && selectedIds.contains(user.id)) {
                    selectedIds.remove((Integer) user.id);
                }
            }

            @Override
            public void onViewRecycled(UserViewHolder holder) {
                super.onViewRecycled(holder);
                // Detaching the listener here stops a reused holder from changing the previous
                // user's selection when its state is reset for the next row.
                holder.checkBox.setOnCheckedChangeListener(null);
            }

            @Override
            public int getItemCount() {
                return (filtering ? filteredUsers : users).size();
            }

            @Override
            public long getItemId(int position) {
                UserProfile profile = (filtering ? filteredUsers : users).get(position);
                return profile.id;
            }
        };
        // Row ids are user ids, so each user must appear only once in the shown list.
        adapter.setHasStableIds(true);
        return adapter;
    }

    @Override
    protected void onLeftPanel(LinearLayout layout) {
        // The done button is added only when attached to an activity and in either picker mode.
        if (getActivity() == null || !multiSelect && !selectable) return;
        // Resolves the theme's borderless ripple for the button background; the TypedArray is
        // recycled right after reading.
        TypedArray attributes = getActivity().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        Drawable backgroundDrawable = attributes.getDrawable(0);
        attributes.recycle();

        VectorCompatImageView imageView = new VectorCompatImageView(getActivity());
        imageView.setColorFilter(SVApp.resolveColor(2130969448));
        imageView.setBackgroundDrawable(backgroundDrawable);
        imageView.setOnClickListener(this::onDoneClick);

        // A 24dp square icon, vertically centred, with a 12dp end margin.
        int size = SVApp.dpToPx(24f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginEnd(SVApp.dpToPx(12f));
        imageView.setId(R.id.done);
        imageView.setImageResource(2131230871);
        layout.addView(imageView, lp);
    }

    private void onDoneClick(View view) {
        Intent intent = new Intent();
        // Returns every id in selectedIds, including ones from the "ids" argument that were never
        // unchecked, with RESULT_OK, then closes the activity.
        intent.putIntegerArrayListExtra("ids", selectedIds);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public boolean consumeBackPress() {
        // Outside picker mode this returns false and leaves back handling to others. In picker
        // mode, back ends the activity with RESULT_CANCELED and consumes the press.
        if (getActivity() == null || !multiSelect && !selectable) return false;
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
        return true;
    }

    @MethodAnnotation
    public void onUserOnline(UserOnlineEvent event) {
        if (event.errorCode != 0) return;
        for (UserProfile user : users)
            if (user.id == event.userId) user.onlineType = event.onlineType;
        getMainHandler().post(() -> notifyOnlineChanged());
    }

    private void notifyOnlineChanged() {
        getAdapter().notifyDataSetChanged();
    }

    @MethodAnnotation
    public void onUserOffline(UserOfflineEvent event) {
        if (event.errorCode != 0) return;
        for (UserProfile user : users)
            if (user.id == event.userId) {
                // Keeps the last online code as the platform and stamps the last-seen time in
                // seconds (milliseconds / 1000), so the subtitle can show current last-seen text
                // instead of the online label.
                user.lastSeenPlatform = user.onlineType;
                user.onlineType = 0;
                user.lastSeenTime = System.currentTimeMillis() / 1000;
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
    public void applyFilter(String query) {
        // A non-empty query keeps users whose lowercased full name or whose screen name contains
        // it, and disables swipe refresh while filtering. An empty or null query restores the full
        // list and re-enables refresh.
        if (query != null && !query.isEmpty()) {
            List<UserProfile> users = new ArrayList<>();
            for (UserProfile user : this.users) {
                if (user.fullName.toLowerCase().contains(query) || user.screenName.contains(query))
                    users.add(user);
            }
            filtering = true;
            getSwipeRefreshLayout().setEnabled(!filtering);
            filteredUsers = users;
            getAdapter().notifyDataSetChanged();
        } else {
            filtering = false;
            filteredUsers = Collections.emptyList();
            if (getSwipeRefreshLayout() != null) getSwipeRefreshLayout().setEnabled(!filtering);
            if (getAdapter() != null) getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        return createPlaceholderView(inflater.getContext(), 2131558703);
    }

    /**
     * Public and static, so it can be used outside this class. bind fills a row the same way
     * onBindViewHolder does, minus checkbox handling.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        public AvatarImageView avatar = itemView.findViewById(R.id.avatar);
        public TextView nameView = itemView.findViewById(R.id.userTitle);
        public TextView subtitleView = itemView.findViewById(R.id.userSubtitle);
        public OnlineView onlineView = itemView.findViewById(R.id.onlineView);
        public AppCompatCheckBox checkBox = itemView.findViewById(R.id.checkBox);

        public AppCompatImageView actionButton = itemView.findViewById(R.id.actionButton);

        public UserViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(2131558738, parent, false));
        }

        /**
         * Reveals actionButton with the given icon and click handler.
         */
        public void setActionIcon(int icon, View.OnClickListener onClick) {
            actionButton.setImageResource(icon);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(onClick);
        }

        public void bind(UserProfile user) {
            avatar.setImageURI(user.photo100);
            avatar.setCurrentAvatar(user);
            nameView.setText(VerifiedBadges.buildBadgedName(user));
            subtitleView.setVisibility(View.VISIBLE);
            // Uses the app-level string lookup because this static holder has no fragment to call
            // getString on.
            subtitleView.setText(user.onlineType != 0 ? SVApp.getStringRes(2131886681) : TimeFormatUtils.formatLastSeen(user));
            onlineView.setStatus(OnlineView.statusFromCode(user.onlineType));
        }
    }
}
