/*
 * Shows a list of conversations, for group id 0 or for a nonzero group id passed to newInstance,
 * and offers per-row actions from a long-press menu. Rows come from the static lists in
 * DialogsCache. loadData either reuses what is cached or, for a first page with group id 0, clears
 * the cache, fetches pinned conversations and then pages of 30 through loadDialogs. The adapter
 * shows pinned rows first, then one spacer row, then ordinary rows. Each bound row is tagged with
 * its Conversation so later updates can find its view with findViewWithTag. Static sortDialogs
 * orders the shared list and refreshes every fragment that onCreate adds to
 * DialogsTracker.fragments and onDestroy removes.
 */
package ru.quavorio.sovalite.fragments.messages;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.OnlineView;

import unnamed.DialogBadges;
import unnamed.Prefs;
import unnamed.SetMuteRequest;
import unnamed.Conversation;
import unnamed.Message;
import unnamed.DeleteConversationRequest;
import unnamed.GetConversationsRequest;
import unnamed.MarkAsReadRequest;
import unnamed.GetPinnedConversationsRequest;
import unnamed.Account;
import unnamed.AccountListener;
import unnamed.CurrentUser;
import unnamed.PeerUtils;
import unnamed.DialogsCache;
import unnamed.NotificationSettings;
import unnamed.ToolbarRecyclerFragment;
import unnamed.TitleProvider;
import unnamed.SearchController;
import unnamed.ProfileFragment;
import unnamed.DialogsTracker;
import unnamed.PeerType;
import unnamed.DialogFilter;
import unnamed.GroupDialogFilter;
import unnamed.LongPoll;
import unnamed.Themes;
import unnamed.Logger;
import unnamed.AttachmentNames;
import unnamed.Drawables;
import unnamed.ClipboardUtils;
import unnamed.MainThread;
import unnamed.CallActions;
import unnamed.NotifyState;

public class DialogsFragment extends ToolbarRecyclerFragment implements View.OnClickListener, AccountListener, TitleProvider, LongPoll.DialogsListener {
    /**
     * These two static drawables are shared by every instance and every row; each outgoing-message
     * bind sets their bounds and color filter again, so the change applies wherever they are
     * drawn.
     */
    private static final Drawable checkReadDrawable = Drawables.load(R.drawable.ic_check_all_gray);
    private static final Drawable checkUnreadDrawable = Drawables.load(R.drawable.ic_check_all_blue);

    /**
     * Peer ids of pinned conversations, newest pin first. It is replaced by the pinned request
     * result, rebuilt from DialogsCache.pinnedDialogs in reloadDialogs, and stored joined in Prefs
     * on pin or unpin. The long-press menu reads it to choose between pin and unpin.
     */
    private List<Integer> pinnedIds = new ArrayList<>();
    /**
     * Offset for the next GetConversationsRequest. It grows by 30 per page, is reset by
     * resetPagination and is set to the cached total in reloadDialogs. With group id 0, a value of
     * 0 sends loadData down the pinned-first path.
     */
    private int loadedCount = 0;
    /**
     * Cleared when a page comes back empty; the scroll listener calls loadMore only while this is
     * true.
     */
    private boolean hasMore = true;
    /**
     * Set when loadData runs before DialogsCache is ready, so the long-poll start broadcast knows
     * a load was skipped.
     */
    private boolean needsReload = false;
    /**
     * Zero unless the "group" argument is set. A nonzero value starts group long polling, skips
     * the pinned request, hides pin items and the new-chat button, and is passed to the
     * conversation, read and delete requests.
     */
    private int groupId = 0;
    private SimpleDraweeView avatarView;
    private FloatingActionButton fab;
    private Account currentAccount;
    private SearchController searchController = new SearchController();

    /**
     * On long-poll start, a load that loadData skipped is retried: pagination is reopened and
     * loadFirstPage runs only if the cached list is still empty. On theme change, cached tinted
     * drawables are dropped.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ru.quavorio.sovalite.action.LONGPOLL_STARTED".equals(intent.getAction())) {
                if (needsReload) {
                    hasMore = true;
                    needsReload = false;
                    if (DialogsCache.dialogs.isEmpty()) loadFirstPage();
                }
            } else if ("ru.quavorio.sovalite.action.THEME_CHANGED".equals(intent.getAction())) {
                resetThemeDrawables();
            }
        }
    };
    /**
     * Drawables keyed by resource id, so every row gets the same instance for an icon; cleared on
     * theme change so the next lookup loads a fresh one.
     */
    private SparseArray<Drawable> drawableCache = new SparseArray<>();
    /**
     * Holds the theme name last applied by this instance; onCreate compares it with the current
     * theme.
     */
    private String lastUserId;

    /**
     * buildTitle only tints a drawable whose color filter is null. Clearing the filters on the
     * shared filter icons, and emptying the cache, makes the next bind tint them with the new
     * theme's color.
     */
    private void resetThemeDrawables() {
        Logger.log("sova-dialogs", "Theme changed!");
        DialogFilter.blockedIcon.setColorFilter(null);
        DialogFilter.favoredIcon.setColorFilter(null);
        GroupDialogFilter.blockedIcon.setColorFilter(null);
        GroupDialogFilter.favoredIcon.setColorFilter(null);
        drawableCache.clear();
    }

    /**
     * The group id travels in the arguments bundle under "group" and is read back in onCreate;
     * without it the fragment uses 0.
     */
    public static DialogsFragment newInstance(int groupId) {
        Bundle bundle = new Bundle();
        bundle.putInt("group", groupId);

        DialogsFragment fragment = new DialogsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAccountChanged(Account previous, Account account) {
        if (currentAccount != account) {
            currentAccount = account;
            MainThread.handler.post(() -> updateAvatar());
            refresh();
        }
    }

    /**
     * Relies on avatarView, which is assigned only in onViewCreated.
     */
    private void updateAvatar() {
        avatarView.setImageURI(currentAccount.photo);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LayoutInflater.from(view.getContext()).inflate(R.layout.layout_dialogs_connection, headerLayout, true);
        searchController.attach((RelativeLayout) headerLayout.findViewById(R.id.search_layout),
                view.findViewById(R.id.recycler_frame), getChildFragmentManager());
        avatarView = headerLayout.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this::onAvatarClick);
        // Null when CurrentUser has no account, in which case the avatar keeps whatever the layout
        // shows.
        Account avatar = CurrentUser.getAccount();
        if (avatar != null) {
            avatarView.setImageURI(avatar.photo);
        }
        // With no item animator, the frequent notifyDataSetChanged calls redraw rows without
        // change animations.
        recyclerView.setItemAnimator(null);
    }

    private void onAvatarClick(View view) {
        // Always opens the current user's profile, whichever account list is shown.
        navigate(ProfileFragment.newInstance(CurrentUser.getId()));
    }

    @Override
    public void onBottomInsetChanged(int insetsHeight) {
        super.onBottomInsetChanged(insetsHeight);
        searchController.setBottomInset(insetsHeight);
        if (fab != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            lp.bottomMargin = SVApp.dp(16) + insetsHeight;
        }
    }

    @Override
    public boolean onBackPressed() {
        return searchController.onBackPressed();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        searchController.restoreState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void resetPagination() {
        loadedCount = 0;
        hasMore = true;
    }

    @Override
    public void onLoadFinished() {
        super.onLoadFinished();
        if (LongPoll.isRunning() && getRefreshLayout() != null)
            getRefreshLayout().setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            groupId = getArguments().getInt("group");
        }
        // DialogsCache holds one group id for the whole process; onDestroy sets it back to 0 only
        // when this fragment used a nonzero group.
        DialogsCache.setGroupId(groupId);

        SVApp.register(this);
        CurrentUser.addListener(this);

        IntentFilter intentFilter = new IntentFilter("ru.quavorio.sovalite.action.LONGPOLL_STARTED");
        intentFilter.addAction("ru.quavorio.sovalite.action.THEME_CHANGED");
        // Needs an attached activity; requireNonNull throws a NullPointerException otherwise.
        Objects.requireNonNull(getActivity()).registerReceiver(updateReceiver, intentFilter);
        if (groupId != 0) {
            // Only a failure is handled: the stack trace is printed and showError is posted to the
            // root layout so it runs on the UI thread.
            LongPoll.startGroup(groupId, new LongPoll.GroupCallback() {
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    getRootLayout().post(DialogsFragment.this::showError);
                }

                @Override
                public void onStarted() {
                }
            });
        }
        // Lets static sortDialogs reach this fragment's adapter.
        DialogsTracker.fragments.add(this);

        // lastUserId starts as null in every new instance, and String.equals(null) is false, so
        // the first onCreate of each instance calls resetThemeDrawables.
        if (!Themes.getCurrent().name.equals(lastUserId)) {
            lastUserId = Themes.getCurrent().name;
            resetThemeDrawables();
        }

        Account user = CurrentUser.getAccount();
        if (user != null) {
            // onViewCreated runs after onCreate, so this only sets an image if avatarView already
            // holds a view.
            if (avatarView != null)
                avatarView.setImageURI(user.photo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SVApp.unregister(this);
        CurrentUser.removeListener(this);

        Objects.requireNonNull(getActivity()).unregisterReceiver(updateReceiver);
        if (groupId != 0) {
            LongPoll.stopGroup(groupId);
            DialogsCache.setGroupId(0);
        }
        DialogsTracker.fragments.remove(this);
    }

    /**
     * Rebuilds paging state from the cache without a network call. For example, 25 dialogs plus 3
     * pinned set loadedCount to 28, so the next page starts after them. Sorting and onLoadFinished
     * are posted to the UI queue, while pinnedIds is rebuilt and onPageLoaded called on the
     * caller's thread.
     */
    public void reloadDialogs() {
        getRootLayout().post(DialogsFragment::sortDialogs);
        getRootLayout().post(this::onLoadFinished);
        loadedCount = DialogsCache.dialogs.size() + DialogsCache.pinnedDialogs.size();
        pinnedIds.clear();
        for (Conversation dialog : DialogsCache.pinnedDialogs) {
            pinnedIds.add(dialog.peerId);
        }
        onPageLoaded(true);
    }

    @Override
    protected void loadData() {
        if (DialogsCache.ready) {
            if (!isForceReload() && (!DialogsCache.dialogs.isEmpty() || !DialogsCache.pinnedDialogs.isEmpty())) {
                reloadDialogs();
                return;
            }
            Runnable loader = this::loadDialogs;
            // Only the first page with group id 0 fetches pinned conversations; later pages and
            // group lists go straight to loadDialogs.
            if (loadedCount == 0 && groupId == 0) {
                Thread pinnedLoader = new Thread() {
                    @Override
                    public void run() {
                        // The pinned request gets the pinned string saved in Prefs and returns
                        // both the conversations and their ids.
                        new GetPinnedConversationsRequest(Prefs.getPinnedDialogs()).exec(new ru.quavorio.sovalite.core.api.ApiCallback<GetPinnedConversationsRequest.Result>() {
                            @Override
                            public void onSuccess(GetPinnedConversationsRequest.Result result) {
                                // The pinned list is replaced, and each entry is added to the
                                // cache. An exception from put stops the remaining puts but is
                                // only printed, so pinnedIds is still set and the regular page
                                // still loads.
                                DialogsCache.pinnedDialogs = result.conversations;
                                try {
                                    for (Conversation dialog : DialogsCache.pinnedDialogs) {
                                        DialogsCache.put(dialog);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                pinnedIds = result.pinnedIds;
                                // Regular loading starts only after the pinned list is in place,
                                // so loadDialogs can drop conversations that are already pinned.
                                loader.run();
                            }

                            @Override
                            public void onFailed(Exception e) {
                                // Without a long-poll connection it falls back to whatever is
                                // cached; with one connected it shows the error.
                                if (!LongPoll.isConnected()) {
                                    reloadDialogs();
                                } else
                                    getRootLayout().post(DialogsFragment.this::showError);
                            }
                        });
                    }
                };
                // Clearing both cached lists, notifying the adapter and starting the pinned thread
                // all run in one posted block on the UI thread, so the list is empty before the
                // thread fills it.
                getRootLayout().post(() -> {
                    DialogsCache.pinnedDialogs.clear();
                    DialogsCache.dialogs.clear();
                    getAdapter().notifyDataSetChanged();
                    pinnedLoader.start();
                });
            } else loader.run();
        } else {
            // The load ends without data; the LONGPOLL_STARTED broadcast retries it when
            // needsReload is still set.
            needsReload = true;
            onPageLoaded(false);
            setLoading(false);
        }
    }

    private void loadDialogs() {
        // Requests 30 conversations starting at loadedCount, for this fragment's group id.
        new GetConversationsRequest(loadedCount, 30, groupId).exec(new ru.quavorio.sovalite.core.api.ApiCallback<GetConversationsRequest.Result>() {
            @Override
            public void onSuccess(GetConversationsRequest.Result result) {
                List<Conversation> fetched = result.conversations;

                // Every fetched conversation goes into the cache before deduplication, including
                // ones already pinned.
                for (Conversation dialog : fetched)
                    DialogsCache.put(dialog);

                // A fetched conversation that is already pinned is removed from the page, and its
                // new last message is copied into the pinned instance, so each conversation is
                // listed once. For example, if peer 5 is pinned and comes back in the page, the
                // pinned row shows the new message and the page drops it.
                for (Iterator<Conversation> iterator = fetched.iterator(); iterator.hasNext(); ) {
                    Conversation dialog = iterator.next();
                    boolean alreadyExists = false;
                    for (Conversation existing : DialogsCache.pinnedDialogs) {
                        if (existing.peerId == dialog.peerId) {
                            alreadyExists = true;
                            existing.lastMessage = dialog.lastMessage;
                            break;
                        }
                    }
                    if (alreadyExists) {
                        iterator.remove();
                    }
                }

                // New conversations go to the end of the list; profiles and groups from the
                // response are merged into their cache maps.
                DialogsCache.dialogs.addAll(fetched);
                DialogsCache.putAll(result.profiles, DialogsCache.profiles);
                DialogsCache.putAll(result.groups, DialogsCache.groups);
                getRootLayout().post(() -> finishOnUiThread());
                // Advances by the page size rather than fetched.size(), so conversations dropped
                // as pinned duplicates still count toward the offset.
                loadedCount += 30;
                // An empty page ends pagination; a short but non-empty page does not.
                if (fetched.isEmpty()) {
                    hasMore = false;
                }
                needsReload = false;
                onPageLoaded(false);
            }

            private void finishOnUiThread() {
                onLoadFinished();
            }

            private void failOnUiThread() {
                showError();
            }

            @Override
            public void onFailed(Exception e) {
                // Errors are shown on the UI thread through the root layout's queue.
                getRootLayout().post(() -> failOnUiThread());
            }
        });
    }

    /**
     * Decides whether the spacer row exists and how adapter positions are split.
     */
    private boolean hasPinned() {
        return !DialogsCache.pinnedDialogs.isEmpty();
    }

    /**
     * Appends a space and one placeholder character per drawable, then covers each placeholder
     * with an ImageSpan. For example, "Chat" with two drawables becomes "Chat dd", stringLen is 5,
     * and the spans cover [5,6) and [6,7). Icons are 15dp square for dialog style 1 or higher,
     * otherwise 18dp; an empty list returns the plain text.
     */
    static Spannable buildTitle(final String text, final List<Drawable> attachDrawables) {
        if (attachDrawables.isEmpty()) return new SpannableString(text);
        String totalString = text + " ";
        final int stringLen = totalString.length();
        for (int i = 0; i < attachDrawables.size(); i++) // placeholder characters, replaced by image spans below
            totalString += "d";
        SpannableString string = new SpannableString(totalString);
        int size = SVApp.dp(Prefs.getDialogsStyle() >= 1 ? 15 : 18);
        for (int i = 0; i < attachDrawables.size(); i++) {
            Drawable sendStateDrawable = attachDrawables.get(i);
            sendStateDrawable.setBounds(0, 0, size, size);
            // Only drawables without a color filter are tinted, so a tint set on a shared cached
            // drawable stays until resetThemeDrawables clears it.
            if (sendStateDrawable.getColorFilter() == null)
                sendStateDrawable.setColorFilter(SVApp.getAttrColor(Prefs.getDialogsStyle() == 0 ? R.attr.colorOnSurface3 : R.attr.outcomeBg), PorterDuff.Mode.SRC_IN);
            ImageSpan span = new ImageSpan(sendStateDrawable);
            string.setSpan(span, stringLen + i, stringLen + i + 1, 0);
        }
        return string;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateContent(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialogs, null, false);
        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(this);
        view.addView(recyclerView, 0);

        final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // Calls loadMore when nothing is loading, more pages may exist, the list is not empty, and
        // layoutManager.o() is at least the ordinary dialogs count minus 15. For example, with 60
        // dialogs the threshold is 45; pinned rows are not counted.
        recyclerView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isLoading() && layoutManager.o() >= DialogsCache.dialogs.size() - 15 && !DialogsCache.dialogs.isEmpty() && hasMore) {
                    loadMore();
                }
            }
        });

        return view;
    }

    /**
     * Returns the same Drawable instance for a resource id on every call, so bounds and color
     * filters set in buildTitle are shared by every row using that icon.
     */
    private Drawable getCachedDrawable(int resId) {
        Drawable drawable = drawableCache.get(resId, null);
        if (drawable != null)
            return drawable;
        drawable = SVApp.instance.getDrawable(resId);
        drawableCache.put(resId, drawable);
        return drawable;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                // View type 1 is the 16dp spacer between pinned and ordinary rows; every other
                // position gets a dialog row.
                if (viewType == 1)
                    return new ru.quavorio.sovalite.recycler.SpacerViewHolder(SVApp.dp(16));
                return new DialogViewHolder(viewGroup);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Conversation value;
                boolean isPinned = false;
                if (hasPinned()) {
                    if (position < DialogsCache.pinnedDialogs.size()) {
                        value = DialogsCache.pinnedDialogs.get(position);
                        isPinned = true;
                    } else {
                        // The spacer position has nothing to bind.
                        if (position == DialogsCache.pinnedDialogs.size()) return;
                        // Skips the pinned rows and the spacer. For example, with 3 pinned,
                        // position 4 maps to dialogs index 0.
                        value = DialogsCache.dialogs.get(position - DialogsCache.pinnedDialogs.size() - 1);
                    }
                } else {
                    value = DialogsCache.dialogs.get(position);
                }
                DialogViewHolder viewHolder = (DialogViewHolder) holder;
                // The tag lets refreshItem and updateItemSummary find this row's view by its
                // Conversation.
                viewHolder.itemView.setTag(value);
                // Icons appear after the title in the order they are added: pin, the muted icon,
                // profile badges, the personal filter icon, the group filter icon, then the
                // silent-notifications icon.
                List<Drawable> attachDrawables = new ArrayList<>();
                if (isPinned) attachDrawables.add(getCachedDrawable(R.drawable.ic_pin));
                if (value.muted)
                    attachDrawables.add(getCachedDrawable(R.drawable.ic_verified));
                if (value.type.equals(PeerType.USER) || value.type.equals(PeerType.GROUP)) {
                    // The profile is looked up among users first, then groups; whether it is
                    // verified feeds DialogBadges.
                    ru.quavorio.sovalite.core.api.Profile user = DialogsCache.profiles.get(value.peerId);
                    if (user == null) user = DialogsCache.groups.get(value.peerId);
                    DialogBadges.addBadges(attachDrawables, user != null && user.verified, value.peerId);
                }
                // In whitelist mode only the favored icon can appear; otherwise only the blocked
                // icon can. The group filter below follows the same rule with its own icons.
                if (DialogFilter.isWhitelistMode(value.peerId)) {
                    if (DialogFilter.isFavored(value.peerId))
                        attachDrawables.add(DialogFilter.favoredIcon);
                } else if (DialogFilter.isBlocked(value.peerId)) {
                    attachDrawables.add(DialogFilter.blockedIcon);
                }
                if (GroupDialogFilter.isWhitelistMode(value.peerId)) {
                    if (GroupDialogFilter.isFavored(value.peerId))
                        attachDrawables.add(GroupDialogFilter.favoredIcon);
                } else if (GroupDialogFilter.isBlocked(value.peerId)) {
                    attachDrawables.add(GroupDialogFilter.blockedIcon);
                }
                NotifyState notifySettings = NotificationSettings.get(value.peerId);
                if (notifySettings != null && (Boolean) notifySettings.silent) {
                    attachDrawables.add(getCachedDrawable(R.drawable.ic_notifications_muted));
                }
                // Masked peers show "#" plus the absolute value of peerId + SVApp.peerIdOffset as
                // the title, and a generated avatar instead of a loaded photo; the controller is
                // cleared before the local drawable is set.
                if (PeerUtils.isMasked(value.peerId)) {
                    viewHolder.titleView.setText(buildTitle("#" + Math.abs(value.peerId + SVApp.peerIdOffset), attachDrawables));
                    viewHolder.avatarView.setController(null);
                    viewHolder.avatarView.setImageDrawable(Drawables.maskedAvatar(value.peerId + SVApp.peerIdOffset));
                } else {
                    viewHolder.titleView.setText(buildTitle(value.title, attachDrawables));
                    viewHolder.avatarView.setCurrentAvatar(value);
                    viewHolder.avatarView.setImageURI(value.photo);
                }
                // On bind the summary is set without animation; updateItemSummary uses the
                // animated form.
                updateLastMessage(value, viewHolder.messageSwitcher, false);
                // A zero count hides the badge. Otherwise the badge text and background colors
                // depend on whether the conversation is muted.
                if (value.unreadCount == 0)
                    viewHolder.unreadCountView.setVisibility(View.GONE);
                else {
                    viewHolder.unreadCountView.setText(ClipboardUtils.formatCounter(value.unreadCount));
                    viewHolder.unreadCountView.setTextColor(SVApp.getAttrColor(value.muted ? R.attr.outcomeBg : R.attr.colorSurface2));
                    viewHolder.unreadCountView.getBackground().setTint(SVApp.getAttrColor(value.muted ? R.attr.colorSecondary : R.attr.colorSecondary2));
                    viewHolder.unreadCountView.setVisibility(View.VISIBLE);
                }
                // Users show their online state, groups show ONLINE_PC when a group status exists
                // and is not NONE, and every other peer type shows OFFLINE.
                if (value.type.equals(PeerType.USER)) {
                    viewHolder.statusView.setStatus(OnlineView.statusOf(value.onlineState));
                } else if (value.type.equals(PeerType.GROUP)) {
                    viewHolder.statusView.setStatus(value.groupStatus != null && !value.groupStatus.state.equals(ru.quavorio.sovalite.core.api.Profile.OnlineInfo.State.NONE) ? OnlineView.Status.ONLINE_PC : OnlineView.Status.OFFLINE);
                } else {
                    viewHolder.statusView.setStatus(OnlineView.Status.OFFLINE);
                }
                if (value.lastMessage != null) {
                    // The date is multiplied by 1000L so the product is a long millisecond value
                    // before formatting.
                    String time = SVApp.formatTime("HH:mm", value.lastMessage.date * 1000L);
                    if (value.lastMessage.out) { // Outgoing message: prefix the time with its read state icon
                        // The leading "d" is a placeholder that the ImageSpan below draws over;
                        // the read flag picks the gray or blue double check.
                        final String appended = "d " + time;
                        SpannableString string = new SpannableString(appended);
                        int size = SVApp.dp(14);
                        Drawable sendStateDrawable = value.lastMessage.read ? checkReadDrawable : checkUnreadDrawable;
                        sendStateDrawable.setBounds(0, 0, size, size);
                        // The tint is set on the static shared drawable on every bind, so all rows
                        // show the current outcomeFg color.
                        sendStateDrawable.setColorFilter(SVApp.getAttrColor(R.attr.outcomeFg), PorterDuff.Mode.SRC_IN);
                        ImageSpan span = new ImageSpan(sendStateDrawable, ImageSpan.ALIGN_BASELINE);
                        string.setSpan(span, 0, 1, 0);
                        viewHolder.timeView.setText(string);
                    } else {
                        viewHolder.timeView.setText(time);
                    }
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.timeView.setVisibility(View.GONE);
                }
                // Typing or uploading text replaces the summary set by updateLastMessage and makes
                // the switcher visible even when that method hid it.
                if (!value.uploadingIds.isEmpty() || !value.typingIds.isEmpty()) {
                    viewHolder.messageSwitcher.setCurrentText(getAttachmentSummary(value));
                    viewHolder.messageSwitcher.setVisibility(View.VISIBLE);
                }
                // The listeners capture this binding's Conversation, so a recycled view acts on
                // the row it now shows.
                viewHolder.itemView.setOnClickListener(v -> onItemClick(value, v));
                viewHolder.itemView.setOnLongClickListener(v -> onItemLongClick(value, v));
            }

            private void onItemClick(Conversation value, View v) {
                openDialog(value);
            }

            // The shared menu resource is trimmed to fit this conversation. Pin or unpin is chosen
            // by pinnedIds membership. Each filter keeps only favor/unfavor in whitelist mode,
            // otherwise only block/unblock. Pin items vanish for group lists, muted picks between
            // verify and unverify, and mark-as-read needs unread messages. Returning true consumes
            // the long press.
            private boolean onItemLongClick(Conversation value, View v) {
                ru.quavorio.sovalite.view.menu.BottomSheetMenu menu = new ru.quavorio.sovalite.view.menu.BottomSheetMenu(getActivity(), R.menu.dialog_state);

                boolean isPinned = pinnedIds.contains(value.peerId);

                menu.getMenu().removeItem(isPinned ? R.id.pin : R.id.unpin);
                if (DialogFilter.isWhitelistMode(value.peerId)) {
                    if (DialogFilter.isFavored(value.peerId)) {
                        menu.getMenu().removeItem(R.id.favor);
                    } else {
                        menu.getMenu().removeItem(R.id.unfavor);
                    }
                    menu.getMenu().removeItem(R.id.block);
                    menu.getMenu().removeItem(R.id.unblock);
                } else {
                    if (DialogFilter.isBlocked(value.peerId)) {
                        menu.getMenu().removeItem(R.id.block);
                    } else {
                        menu.getMenu().removeItem(R.id.unblock);
                    }
                    menu.getMenu().removeItem(R.id.favor);
                    menu.getMenu().removeItem(R.id.unfavor);
                }

                if (GroupDialogFilter.isWhitelistMode(value.peerId)) {
                    if (GroupDialogFilter.isFavored(value.peerId)) {
                        menu.getMenu().removeItem(R.id.favor_group);
                    } else {
                        menu.getMenu().removeItem(R.id.unfavor_group);
                    }
                    menu.getMenu().removeItem(R.id.block_group);
                    menu.getMenu().removeItem(R.id.unblock_group);
                } else {
                    if (GroupDialogFilter.isBlocked(value.peerId)) {
                        menu.getMenu().removeItem(R.id.block_group);
                    } else {
                        menu.getMenu().removeItem(R.id.unblock_group);
                    }
                    menu.getMenu().removeItem(R.id.favor_group);
                    menu.getMenu().removeItem(R.id.unfavor_group);
                }

                if (groupId != 0) { // Pinning is hidden for group dialogs
                    menu.getMenu().removeItem(R.id.pin);
                    menu.getMenu().removeItem(R.id.unpin);
                }

                menu.getMenu().removeItem(value.muted ? R.id.verify : R.id.unverify);

                if (value.unreadCount == 0) {
                    menu.getMenu().removeItem(R.id.mark_as_read);
                }

                menu.setOnItemClickListener(item -> onMenuItemClick(value, item));
                menu.show(getChildFragmentManager(), menu.getTag());

                return true;
            }

            // Filter actions update the list in Prefs, save it, and post a redraw. Verify and
            // unverify go through a network request. Pin and unpin edit the cached lists directly
            // and let sortDialogs redraw. An unknown item returns false.
            private boolean onMenuItemClick(Conversation value, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.favor_group:
                        Prefs.getGroupFavorList().add(value.peerId);
                        Prefs.saveGroupFavorList();
                        getRootLayout().post(this::notifyGroupFavored);
                        return true;
                    case R.id.unfavor_group:
                        // The Integer cast makes List.remove remove the matching value instead of
                        // treating the peer id as an index.
                        Prefs.getGroupFavorList().remove((Integer) value.peerId);
                        Prefs.saveGroupFavorList();
                        getRootLayout().post(this::notifyGroupUnfavored);
                        return true;
                    case R.id.block_group:
                        Prefs.getGroupBlockList().add(value.peerId);
                        Prefs.saveGroupBlockList();
                        getRootLayout().post(this::notifyGroupBlocked);
                        return true;
                    case R.id.unblock_group:
                        Prefs.getGroupBlockList().remove((Integer) value.peerId);
                        Prefs.saveGroupBlockList();
                        getRootLayout().post(this::notifyGroupUnblocked);
                        return true;
                    case R.id.verify:
                        // Local fields change only after the request succeeds, and the change is
                        // posted to the UI thread before the adapter is refreshed; a failure is
                        // only printed.
                        new SetMuteRequest(value.peerId, -1, false).exec(new ru.quavorio.sovalite.core.api.ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                getRootLayout().post(() -> applyMuted(value));
                            }

                            private void applyMuted(Conversation value1) {
                                value1.muted = true;
                                value1.disabledUntil = -1;
                                value1.noSound = true;
                                getAdapter().notifyDataSetChanged();
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                            }
                        });
                        return true;
                    case R.id.favor:
                        Prefs.getFavorList().add(value.peerId);
                        Prefs.saveFavorList();
                        getRootLayout().post(this::notifyFavored);
                        return true;
                    case R.id.unfavor:
                        Prefs.getFavorList().remove((Integer) value.peerId);
                        Prefs.saveFavorList();
                        getRootLayout().post(this::notifyUnfavored);
                        return true;
                    case R.id.block:
                        Prefs.getBlockList().add(value.peerId);
                        Prefs.saveBlockList();
                        getRootLayout().post(this::notifyBlocked);
                        return true;
                    case R.id.unblock:
                        Prefs.getBlockList().remove((Integer) value.peerId);
                        Prefs.saveBlockList();
                        getRootLayout().post(this::notifyUnblocked);
                        return true;
                    case R.id.unverify:
                        // Mirrors verify: on success muted, disabledUntil and noSound are set back
                        // to false, 0 and false.
                        new SetMuteRequest(value.peerId, 0, true).exec(new ru.quavorio.sovalite.core.api.ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                getRootLayout().post(() -> applyUnmuted(value));
                            }

                            private void applyUnmuted(Conversation value1) {
                                value1.muted = false;
                                value1.disabledUntil = 0;
                                value1.noSound = false;
                                getAdapter().notifyDataSetChanged();
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                            }
                        });
                        return true;
                    case R.id.pin:
                        // The conversation moves to the front of both pinned structures and leaves
                        // the ordinary list; for example, pinning 9 when pinnedIds is [7, 3] gives
                        // [9, 7, 3]. The redraw comes from sortDialogs, and the joined ids are
                        // saved so the next pinned request uses them.
                        pinnedIds.add(0, value.peerId);
                        DialogsCache.dialogs.remove(value);
                        DialogsCache.pinnedDialogs.add(0, value);
                        getRootLayout().post(DialogsFragment::sortDialogs);
                        Prefs.setPinnedDialogs(ClipboardUtils.join(pinnedIds, ","));
                        return true;
                    case R.id.unpin:
                        // The conversation is appended to the ordinary list; the posted
                        // sortDialogs then moves it to its place by last message.
                        pinnedIds.remove((Integer) value.peerId);
                        DialogsCache.pinnedDialogs.remove(value);
                        DialogsCache.dialogs.add(value);
                        getRootLayout().post(DialogsFragment::sortDialogs);
                        Prefs.setPinnedDialogs(ClipboardUtils.join(pinnedIds, ","));
                        return true;
                    case R.id.mark_as_read:
                        // Fire-and-forget: no callback, and the local unread count is not changed
                        // here.
                        new MarkAsReadRequest(value.peerId, value.lastMessageId, groupId).exec();
                        return true;
                    case R.id.av_calls: {
                        // Takes up to 100 cached messages of this conversation, skips null entries
                        // and pairs each with its sender id as a string. The index chosen from
                        // R.array.call_actions is then passed to CallActions.open with the
                        // conversation title.
                        List<Message> calls = DialogsCache.getMessages(value.peerId, 0, 0, 100);
                        List<Pair<Message, String>> callPair = new ArrayList<>();
                        for (Message call : calls) {
                            if (call != null) callPair.add(new Pair<>(call, String.valueOf(call.fromId)));
                        }
                        new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                                .a(R.string.av_calls).d(R.array.call_actions, (dialogInterface, which) -> onCallSelected(callPair, value, dialogInterface, which)).b().show();
                        return true;
                    }
                    case R.id.delete_conversation:
                        // Asks for confirmation with the conversation title; on OK the delete
                        // request is sent without a callback, and the cached lists are not changed
                        // here.
                        new androidx.appcompat.app.AlertDialog.Builder(recyclerView.getContext())
                                .a(getString(R.string.delete_dialog_question, value.title))
                                .a(android.R.string.ok, (dialogInterface, which) -> onDeleteConfirmed(value, dialogInterface, which))
                                .b(android.R.string.cancel, null).b().show();
                        return true;
                    default:
                        return false;
                }
            }

            private void onDeleteConfirmed(Conversation value, DialogInterface dialogInterface, int which) {
                new DeleteConversationRequest(value.peerId, groupId).exec();
            }

            private void onCallSelected(List<Pair<Message, String>> callPair, Conversation value, DialogInterface dialogInterface, int which) {
                CallActions.open(callPair, which, value.title);
            }

            // Each notify helper is posted to the root layout so the adapter is refreshed on the
            // UI thread after the Prefs change.
            private void notifyGroupUnblocked() {
                getAdapter().notifyDataSetChanged();
            }

            private void notifyGroupBlocked() {
                getAdapter().notifyDataSetChanged();
            }

            private void notifyGroupUnfavored() {
                getAdapter().notifyDataSetChanged();
            }

            private void notifyGroupFavored() {
                getAdapter().notifyDataSetChanged();
            }

            private void notifyUnblocked() {
                getAdapter().notifyDataSetChanged();
            }

            private void notifyBlocked() {
                getAdapter().notifyDataSetChanged();
            }

            private void notifyUnfavored() {
                getAdapter().notifyDataSetChanged();
            }

            private void notifyFavored() {
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public int getItemViewType(int position) {
                return hasPinned() && DialogsCache.pinnedDialogs.size() == position ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return DialogsCache.dialogs.size() + (hasPinned() ? DialogsCache.pinnedDialogs.size() + 1 : 0);
            }

            @Override
            public long getItemId(int position) {
                if (!DialogsCache.pinnedDialogs.isEmpty() && position == DialogsCache.pinnedDialogs.size()) return 0;
                int index = DialogsCache.pinnedDialogs.isEmpty() ? position : position - DialogsCache.pinnedDialogs.size() - 1;
                return position < DialogsCache.pinnedDialogs.size() ? DialogsCache.pinnedDialogs.get(position).peerId
                        : (DialogsCache.dialogs.size() > index ? DialogsCache.dialogs.get(index).peerId : Long.MAX_VALUE);
            }
        };
        // Stable ids let RecyclerView match rows across the many notifyDataSetChanged calls using
        // getItemId.
        adapter.setHasStableIds(true);
        return adapter;
    }

    /**
     * The sender of the last message is looked up among users, then groups. If the sender is
     * unknown, the switcher is hidden and nothing is set. Otherwise the name is the "you" string
     * for the current user, the group name, or the first name, or "#" plus an offset id for masked
     * peers. User and group conversations show only the text. Other conversations prefix "name: "
     * and color the name, so "Max" and "hi" give "Max: hi" with [0,3) colored.
     */
    private void updateLastMessage(Conversation value, TextSwitcher messageSwitcher, boolean animated) {
        String name = null;
        ru.quavorio.sovalite.core.api.Profile nameReceiver = null;
        if (value.lastMessage != null) {
            nameReceiver = DialogsCache.profiles.get(value.lastMessage.fromId);
            if (nameReceiver == null)
                nameReceiver = DialogsCache.groups.get(value.lastMessage.fromId);
        }
        if (nameReceiver == null) {
            if (value.lastMessage != null)
                Logger.log("dialogs", "Name for " + value.lastMessage.fromId + "is null");
            else
                Logger.log("dialogs", "Last message for " + value.peerId + " is null (" + value.lastMessageId + ")");
            messageSwitcher.setVisibility(View.GONE);
        } else if (nameReceiver.id == CurrentUser.getId()) {
            name = getResources().getString(R.string.you);
            messageSwitcher.setVisibility(View.VISIBLE);
        } else if (nameReceiver.isGroup) {
            name = nameReceiver.name;
            messageSwitcher.setVisibility(View.VISIBLE);
        } else {
            name = nameReceiver.firstName;
            messageSwitcher.setVisibility(View.VISIBLE);
        }

        if (nameReceiver != null && PeerUtils.isMasked(value.peerId)) {
            name = "#" + Math.abs(nameReceiver.id + SVApp.peerIdOffset);
        }

        if (nameReceiver != null && value.lastMessage != null) {
            CharSequence summary;
            // Empty text means the summary describes an attachment: the name of the first one, or
            // the generic attachment string when there are none, always in italics.
            if (!value.lastMessage.text.isEmpty()) {
                if (value.type.equals(PeerType.USER) || value.type.equals(PeerType.GROUP)) {
                    summary = value.lastMessage.getDisplayText();
                } else {
                    String text = String.format("%s: %s", name, value.lastMessage.getDisplayText());
                    Spannable spannable = new SpannableString(text);
                    spannable.setSpan(new ForegroundColorSpan(SVApp.getAttrColor(R.attr.colorPrimary)),
                            0, name.length(), 0);
                    summary = spannable;
                }
            } else {
                String attachmentType = getResources().getString(R.string.attachment);

                if (value.lastMessage.attachments.size() > 0) {
                    attachmentType = AttachmentNames.getName(value.lastMessage.attachments.get(0));
                }

                if (value.type.equals(PeerType.USER) || value.type.equals(PeerType.GROUP)) {
                    Spannable spannable = new SpannableString(attachmentType);
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0,
                            attachmentType.length(), 0);
                    summary = spannable;
                } else {
                    String text = String.format("%s: %s", name, attachmentType);
                    Spannable spannable = new SpannableString(text);
                    spannable.setSpan(new StyleSpan(Typeface.ITALIC),
                            text.length() - attachmentType.length(), text.length(), 0);
                    spannable.setSpan(new ForegroundColorSpan(SVApp.getAttrColor(R.attr.colorPrimary)),
                            0, name.length(), 0);
                    summary = spannable;
                }
            }
            // The animated path uses setText, which runs the switcher's in and out animations;
            // setCurrentText swaps the text without them.
            if (animated) messageSwitcher.setText(summary);
            else messageSwitcher.setCurrentText(summary);
        }
    }

    /**
     * Typing takes precedence over uploading. With one person, conversations that are neither user
     * nor group name that person, while user and group conversations use the plain string. Two
     * people are both named, and three or more are shown as a count. "..." is appended in every
     * case.
     */
    private CharSequence getAttachmentSummary(Conversation value) {
        CharSequence attachText = null;
        if (!value.typingIds.isEmpty()) {
            switch (value.typingIds.size()) {
                case 1:
                    if (!value.type.equals(PeerType.GROUP) && !value.type.equals(PeerType.USER))
                        attachText = getString(R.string.text_typing, resolveName(value.peerId, value.typingIds.get(0)));
                    else
                        attachText = getString(R.string.typing);
                    break;
                case 2:
                    attachText = getString(R.string.text_typing_two, resolveName(value.peerId, value.typingIds.get(0)),
                            resolveName(value.peerId, value.typingIds.get(1)));
                    break;
                default:
                    attachText = getString(R.string.text_typing_three, String.valueOf(value.typingIds.size()));
                    break;
            }
            attachText = attachText + "...";
        } else {
            switch (value.uploadingIds.size()) {
                case 1:
                    if (!value.type.equals(PeerType.GROUP) && !value.type.equals(PeerType.USER))
                        attachText = getString(R.string.text_photo, resolveName(value.peerId, value.uploadingIds.get(0)));
                    else
                        attachText = getString(R.string.uploads_photo);
                    break;
                case 2:
                    attachText = getString(R.string.text_photo_two, resolveName(value.peerId, value.uploadingIds.get(0)),
                            resolveName(value.peerId, value.uploadingIds.get(1)));
                    break;
                default:
                    attachText = getString(R.string.text_photo_three, String.valueOf(value.uploadingIds.size()));
                    break;
            }
            attachText = attachText + "...";
        }
        return attachText;
    }

    protected void openDialog(Conversation tag) {
        // Opens the chat for this conversation in the same group context as the list.
        navigate(ChatFragment.newInstance(tag, groupId));
    }

    @Override
    protected void addToolbarButtons(LinearLayout toolbarLayout) {
        final Context context = toolbarLayout.getContext();
        if (groupId == 0) {
            AppCompatImageView newChatBtn = new AppCompatImageView(context);
            newChatBtn.setImageDrawable(getCachedDrawable(R.drawable.ic_add));
            newChatBtn.setColorFilter(SVApp.getAttrColor(R.attr.colorControlNormal));
            newChatBtn.setOnClickListener(this::onNewChatClick);
            int padding = SVApp.dp(10);
            newChatBtn.setPadding(padding, padding, padding, padding);
            int size = SVApp.dp(48);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER_VERTICAL;
            newChatBtn.setId(R.id.toolbar_button);
            toolbarLayout.addView(newChatBtn, params);
        }
        AppCompatImageView searchBtn = new AppCompatImageView(context);
        searchBtn.setImageDrawable(getCachedDrawable(R.drawable.ic_search));
        searchBtn.setColorFilter(SVApp.getAttrColor(R.attr.colorControlNormal));
        searchBtn.setOnClickListener(this::onSearchClick);
        int padding = SVApp.dp(10);
        searchBtn.setPadding(padding, padding, padding, padding);
        int size = SVApp.dp(48);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMarginEnd(SVApp.dp(16));
        params.gravity = Gravity.CENTER_VERTICAL;
        searchBtn.setId(R.id.toolbar_button);
        toolbarLayout.addView(searchBtn, params);
    }

    private void onNewChatClick(View view) {
        navigate(ChatFragment.newConversation());
    }

    private void onSearchClick(View view) {
        // Searching starts by focusing the controller's search view.
        searchController.getSearchView().requestFocus();
    }

    private void notifyAdapter() {
        getAdapter().notifyDataSetChanged();
    }

    public void refreshList() {
        // Safe to call from any thread, because the adapter refresh is posted to the root layout.
        getRootLayout().post(this::notifyAdapter);
    }

    public void scheduleRefresh(Conversation dialog, int delay) {
        // After the delay that DialogsTracker applies, only a row that is still showing this
        // conversation has its summary redrawn.
        DialogsTracker.schedule(delay, () -> refreshItem(dialog));
    }

    private void refreshItem(Conversation dialog) {
        // findViewWithTag matches the tag set in onBindViewHolder, so a conversation scrolled off
        // screen gives null and nothing happens.
        View item = recyclerView.findViewWithTag(dialog);
        if (item != null) {
            TextSwitcher messageSwitcher = item.findViewById(R.id.message_text);
            getRootLayout().post(() -> setSummaryText(messageSwitcher, dialog));
        }
    }

    private void setSummaryText(TextSwitcher messageSwitcher, Conversation dialog) {
        messageSwitcher.setText(getAttachmentSummary(dialog));
    }

    public void updateItemSummary(Conversation dialog) {
        // Skipped while a load runs; the rebind at the end of the load shows the new message.
        if (isLoading()) {
            return;
        }
        View item = recyclerView.findViewWithTag(dialog);
        if (item != null) {
            TextSwitcher messageSwitcher = item.findViewById(R.id.message_text);
            // The summary animates only while the host activity is in the foreground; the cast
            // assumes the host is MainActivity.
            boolean animated = getActivity() != null && ((ru.quavorio.sovalite.MainActivity) getActivity()).isInForeground();
            getRootLayout().post(() -> applySummary(dialog, messageSwitcher, animated));
        }
    }

    private void applySummary(Conversation dialog, TextSwitcher messageSwitcher, boolean animated) {
        updateLastMessage(dialog, messageSwitcher, animated);
    }

    /**
     * Static because it works on the shared cache. First it fills a missing lastMessage from the
     * cache for conversations that have a nonzero lastMessageId. Then it sorts by sortId, highest
     * first, counting missing, deleted or hidden last messages as 0 so they sink to the end; for
     * example, sortIds 10, 30 and 20 become 30, 20, 10. Pinned conversations are not reordered. A
     * ConcurrentModificationException abandons the pass, but the adapter refresh is still posted.
     */
    public static void sortDialogs() {
        try {
            for (Conversation dialog : DialogsCache.dialogs) {
                if (dialog.lastMessageId == 0) continue;
                if (dialog.lastMessage == null)
                    dialog.lastMessage = DialogsCache.getMessage(dialog.lastMessageId);
            }

            Collections.sort(DialogsCache.dialogs, (o1, o2) ->
                    ((o2.lastMessage != null && !o2.lastMessage.deleted && !o2.lastMessage.hidden ? o2.lastMessage.sortId : 0)
                            - (o1.lastMessage != null && !o1.lastMessage.deleted && !o1.lastMessage.hidden ? o1.lastMessage.sortId : 0)));
        } catch (ConcurrentModificationException ignored) {
        }
        MainThread.handler.post(DialogsFragment::notifyAllFragments);
    }

    private static void notifyAllFragments() {
        // Fragments whose adapter is not created yet are skipped.
        for (DialogsFragment fragment : DialogsTracker.fragments) {
            if (fragment.getAdapter() != null)
                fragment.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected boolean hasBackButton() {
        return false;
    }

    @Override
    public boolean scrollToTop() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (layoutManager.m() == 0)
            return false;
        if (recyclerView != null) {
            recyclerView.d(0);
            return true;
        }
        return false;
    }

    /**
     * In masked conversations the sender shows as "#" plus an offset id. Otherwise users are
     * scanned linearly by id and shown as first name and last initial, so "Alex Smith" becomes
     * "Alex S."; groups are then matched by peer id and shown by name. If nothing matches, the
     * result is "...".
     */
    private String resolveName(int peerId, int senderId) {
        if (PeerUtils.isMasked(peerId)) {
            return "#" + Math.abs(senderId + SVApp.peerIdOffset);
        }
        for (int i = 0; i < DialogsCache.profiles.size(); i++) {
            ru.quavorio.sovalite.core.api.Profile user = DialogsCache.profiles.valueAt(i);
            if (user.id == senderId)
                return user.firstName + " " + user.lastName.charAt(0) + ".";
        }
        for (int i = 0; i < DialogsCache.groups.size(); i++) {
            ru.quavorio.sovalite.core.api.Profile group = DialogsCache.groups.valueAt(i);
            if (group.getPeerId() == senderId)
                return group.name;
        }
        return "...";
    }

    @Override
    public void onClick(View v) {
        // The FAB opens the new-message screen; other clicks routed here are ignored.
        if (v.getId() == R.id.fab) {
            navigate(new NewMessageFragment());
        }
    }

    @Override
    public boolean isRootScreen() {
        return true;
    }

    @Override
    public CharSequence getTitle() {
        return "";
    }

    /**
     * Holds one dialog row. The layout depends on the dialogs style preference at creation time,
     * so rows made under an earlier style keep their layout.
     */
    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public AvatarImageView avatarView;
        public TextSwitcher messageSwitcher;
        public TextView timeView;
        ImageView placeholderView;
        public TextView unreadCountView;
        ImageView iconView;
        public OnlineView statusView;

        public DialogViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false));
            titleView = itemView.findViewById(R.id.dialog_title);
            avatarView = itemView.findViewById(R.id.dialog_photo);
            messageSwitcher = itemView.findViewById(R.id.message_text);
            timeView = itemView.findViewById(R.id.message_time);
            placeholderView = itemView.findViewById(R.id.list_holder);
            unreadCountView = itemView.findViewById(R.id.unread_count);
            iconView = itemView.findViewById(R.id.phone_icon);
            statusView = itemView.findViewById(R.id.photo_status);
            // Placeholder and phone icon are tinted only when the layout has a placeholder; the
            // placeholder shows a blank bitmap of the conversation photo size filled with the
            // surface color.
            if (placeholderView != null) {
                int size = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.conv_photo_size);
                placeholderView.setImageDrawable(Drawables.fromBitmap(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888), Themes.resolveColor(R.attr.colorSurface3)));
                iconView.setColorFilter(Themes.resolveColor(R.attr.colorSurface3));
            }
            if (titleView == null) { // Some item layouts use a different id for the title
                titleView = itemView.findViewById(R.id.conv_name);
            }
            // Styles 1 and up use a medium font for the title.
            if (Prefs.getDialogsStyle() >= 1)
                MainThread.applyMediumFont(titleView);
            if (messageSwitcher != null) {
                messageSwitcher.setInAnimation(parent.getContext(), R.anim.conv_summary_in);
                messageSwitcher.setOutAnimation(parent.getContext(), R.anim.conv_summary_out);
            }
        }

        /**
         * Static so that the constructor can call it inside super(...), before the instance
         * exists; style 2 gets its own layout and every other value falls back to the default.
         */
        private static int getLayoutRes() {
            switch (Prefs.getDialogsStyle()) {
                case 2:
                    return R.layout.item_dialogs_amoled;
                case 1:
                case 0:
                default:
                    return R.layout.item_dialogs_leopard;
            }
        }
    }

    /**
     * The (Context, AttributeSet) constructor is the form CoordinatorLayout uses when a behavior
     * is named in a layout file.
     */
    public static class DialogsFABBehavior extends FloatingActionButton.Behavior {
        public DialogsFABBehavior(Context context, AttributeSet attributeSet) {
        }

        @Override
        public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton floatingActionButton, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
            super.onNestedScroll(coordinatorLayout, floatingActionButton, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

            // Positive consumed vertical scroll on a visible FAB calls c(); negative consumed
            // scroll on a FAB that is not visible calls b().
            if (dyConsumed > 0 && floatingActionButton.getVisibility() == View.VISIBLE) {
                floatingActionButton.c();
            } else if (dyConsumed < 0 && floatingActionButton.getVisibility() != View.VISIBLE) {
                floatingActionButton.b();
            }
        }
    }
}
