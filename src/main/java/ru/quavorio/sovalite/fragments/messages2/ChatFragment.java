/*
 * Shows one conversation's message list, or the favourites list, and sends, edits, pins, forwards
 * and marks messages from it. loadData fetches 100-message pages through GetHistory or
 * GetImportantMessages; onPageLoaded prepends each page to items on the main thread; update() then
 * rebuilds day separators and bubble-group flags before the adapter reads items shifted by
 * getTopOffset(). Long-poll events arrive through EventDispatcher between onCreate and onDestroy
 * and are posted to the main thread, where they insert, edit, delete or mark rows. A sent message
 * first appears as a local row whose id is zero or below, and the id the server returns is matched
 * against event rows through pending, so the local row and the event's row merge into one. offset
 * counts the rows already taken from the newest end and moves with every page, insert and removal.
 */
package ru.quavorio.sovalite.fragments.messages2;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.forward.ForwardSheet;
import ru.quavorio.sovalite.view.WallpaperView;
import ru.quavorio.sovalite.view.recycler.FastScrollLinearLayoutManager;
import unnamed.AccountManager;
import unnamed.Attachment;
import unnamed.AttachmentHolder;
import unnamed.AttachmentUploader;
import unnamed.AttachmentsLayouts;
import unnamed.ChatFlagHelper;
import unnamed.ChatInputPanel;
import unnamed.ChatMembersFragment;
import unnamed.ChatPairEvent;
import unnamed.Conversation;
import unnamed.EditMessageRequest;
import unnamed.EventDispatcher;
import unnamed.ForwardActionSheet;
import unnamed.ForwardedMessageAttachment;
import unnamed.ForwardedMessageEvent;
import unnamed.GeoAttachment;
import unnamed.GetConversationsById;
import unnamed.GetHistory;
import unnamed.GetImportantMessages;
import unnamed.GraffitiAttachment2;
import unnamed.ImCache;
import unnamed.MarkAsImportant;
import unnamed.MarkAsRead;
import unnamed.Message2;
import unnamed.MessageCrypto;
import unnamed.MethodAnnotation;
import unnamed.NewMessageEvent;
import unnamed.PeerEncodingStore;
import unnamed.PeerMediaFragment;
import unnamed.PendingIdEvent;
import unnamed.PinMessage;
import unnamed.ProfileFragment;
import unnamed.ReadMarkEvent;
import unnamed.RecyclerListFragment;
import unnamed.SendMessageRequest;
import unnamed.SetActivityRequest;
import unnamed.Sticker;
import unnamed.TextUtils2;
import unnamed.Triple;
import unnamed.TypingUpdateEvent;
import unnamed.UiHelper;
import unnamed.UnpinMessageRequest;
import unnamed.UploadableAttachment;
import unnamed.UserFlagHelper;

/**
 * One conversation, or the favourites list. History is loaded 100 messages a page from the newest
 * down; long-poll events keep it current while the screen lives.
 */
public class ChatFragment extends RecyclerListFragment implements ChatInputPanel.ChatInputListener {
    /**
     * One generator serves the AES key bytes, each send's random id and the non-positive ids of
     * local echo rows.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Matches a single digit: the copy-code menu item needs at least one match in the text, and
     * getCodeFrom2FAMsg joins every match in order.
     */
    static final Pattern TWOFA_PATTERN = Pattern.compile("\\d");

    /**
     * Peer of the chat on screen, 0 when none is. Notifications for it are not shown.
     */
    public static int currentPeerId;

    /**
     * Builds the message rows for the shared pool that MainActivity2 fills ahead of time: view
     * type 0 is an incoming and 1 an outgoing message.
     */
    public static final RecyclerView.Adapter<MessageViewHolder> holderFactory = new RecyclerView.Adapter<MessageViewHolder>() {
        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Builds any view type, including 2 and 3, with the same constructor the list's real
            // adapter uses, so pooled holders fit either adapter.
            return new MessageViewHolder(parent, viewType);
        }

        // Binding does nothing and the count is 0, because this adapter only creates holders; the
        // list's own adapter binds them.
        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    };

    /**
     * Anything that can fill a row; update() and the adapter treat every item that is not a
     * DateItem as a Message2 and cast it.
     */
    public interface Item {
        long getStableId();
    }

    /**
     * One list row: a message or a day separator. isFirst and isLast mark bubble-group edges and
     * are computed by update().
     */
    public static class Entry {
        /**
         * The row's content; insertMessage may swap it for the server's copy in place, keeping the
         * row and its flags.
         */
        public Item item;
        /**
         * isFirst shows the sender name in group rows and isLast the sender avatar; isLast on an
         * outgoing row is also passed to the attachment layout.
         */
        public boolean isFirst;
        public boolean isLast;

        public Entry(Item item) {
            this.item = item;
        }
    }

    public static class DateItem implements Item {
        /**
         * Seconds since the epoch of the first message of that local day; bindEntry multiplies it
         * by 1000 for Date.
         */
        public long timestamp;

        public DateItem(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public long getStableId() {
            // The id is the negated seconds value, so a separator for timestamp 5000 reports
            // -5000.
            return -timestamp;
        }
    }

    /**
     * Pinned-banner views filled by updatePinned; they stay null until onViewCreated, which
     * updatePinned checks through pinnedMessage.
     */
    private TextView pinName;
    private TextView pinText;
    private TextView pinDate;
    private View pinnedMessage;

    /**
     * Reply-bar views; the same bar also shows the message being edited, which takes precedence in
     * updateReply.
     */
    private TextView replyName;
    private TextView replyText;
    private View replyBar;

    /**
     * subtitle shows typing, member count, group or online state; fabDown scrolls to the newest
     * row or back along jumps.
     */
    private TextView subtitle;
    private View fabDown;

    private ChatInputPanel inputPanel;
    /**
     * Kept so onDestroyView can stop its parallax.
     */
    private WallpaperView wallpaperView;
    /**
     * Attached to the activity in onCreate and detached in onDestroy; bindEntry gives each row's
     * attachment container back to it before building new views.
     */
    private AttachmentHolder attachmentHolder = new AttachmentHolder();

    /**
     * Rows oldest first, newest last; a row's adapter position is its index plus getTopOffset().
     */
    List<Entry> items = new ArrayList<>();

    /**
     * Messages already taken from the newest end, used as the next page's offset: +100 per page,
     * +1 per inserted message, -1 per removed row.
     */
    int offset = 0;

    /**
     * Null until loadData fetches it when only a peer id was given; several event handlers and
     * menu callbacks read it directly.
     */
    Conversation conversation;
    private int peerId;
    boolean favorites;
    /**
     * When true, outgoing rows show only their time, without read checks.
     */
    boolean hideChecks;
    /**
     * Message id to scroll to after the first page arrives; 0 means none, and it is reset to 0
     * once used.
     */
    private int onLoadMessage;

    /**
     * While true and items is non-empty, a spinner row sits at adapter position 0, and scrolling
     * it into view loads the next older page.
     */
    boolean canLoadMoreUp = true;

    /**
     * Both format in the device's default locale and time zone.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    /**
     * Server ids returned by a send before the matching new-message event arrived; insertMessage
     * consumes each one when that event comes.
     */
    List<Integer> pending = new ArrayList<>();

    /**
     * Attachments handed over by the share screen; they go into the input panel once it exists.
     */
    public List<Attachment> pendingAttachments;

    /**
     * The menu actions set at most one of these at a time; editMessage wins in updateReply and
     * sends an edit in onMessageReady.
     */
    Message2 replyMessage;
    Message2 editMessage;

    /**
     * Stack of message ids to come back to after following a reply; fabDown pops the most recent.
     */
    private List<Integer> jumps = new ArrayList<>();

    /**
     * MarkAsRead requests queued while one is in flight; readingNow is true while one runs.
     */
    private List<MarkAsRead> readPending = new ArrayList<>();
    private boolean readingNow = false;
    /**
     * Highest id already sent to be marked read; onScrolled only asks for ids above it. It starts
     * at the conversation's incoming read mark.
     */
    private int readLocal = 0;
    /**
     * Milliseconds of the last typing notice, for the 5 s throttle in sendTyping.
     */
    private long lastTypingSent;
    /**
     * Bottom window inset kept for the input panel, which is created later in onViewCreated.
     */
    private int bottomInset;

    public ChatFragment() {
    }

    /**
     * The conversation comes from the caller, so its peer, read marks and title are known before
     * the first page arrives. Channels hide read checks.
     */
    public static ChatFragment newInstance(Conversation conversation) {
        // The peer id is stored on its own as well as inside the Parcelable conversation.
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt("peer_id", conversation.peerId);
        args.putParcelable("conversation", conversation);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Favourites are one list of important messages with no writing. Read checks do not apply.
     */
    public static ChatFragment newFavoritesInstance() {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putBoolean("favorites", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scrolls to this message once the history holding it is shown.
     */
    public ChatFragment withOnLoadMessage(int messageId) {
        // Needs arguments, so it only works on a fragment made by newInstance or
        // newFavoritesInstance, and must be called before onCreate reads them.
        getArguments().putInt("load_message", messageId);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys read as false, 0 and null, so the favourites screen has peer 0 and no
            // conversation.
            favorites = args.getBoolean("favorites");
            peerId = args.getInt("peer_id");
            conversation = args.getParcelable("conversation");
            onLoadMessage = args.getInt("load_message");
        }
        if (conversation != null) {
            // Messages up to the conversation's incoming read mark count as already read, so
            // scrolling over them sends no request.
            readLocal = conversation.inReadId;
            if (conversation.isChannel)
                hideChecks = true;
        }
        if (favorites) {
            hideChecks = true;
            canLoadMoreUp = false;
        }
        // Attaching and registering here pair with detaching and unregistering in onDestroy, so
        // events still arrive after onDestroyView; handlers check recyclerView and inputPanel for
        // that case.
        attachmentHolder.attach(getActivity());
        // Listening events
        EventDispatcher.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Not listening anymore
        EventDispatcher.unregister(this);
        attachmentHolder.detach(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static, so it holds one value for the whole app: the resumed chat sets its peer, the
        // favourites screen sets 0.
        currentPeerId = favorites ? 0 : peerId;
        // The peer's notification is cancelled since the chat is now on screen.
        if (!favorites)
            SVApp.eventHandler.cancelNotification(peerId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared only if it still names this peer, so a chat that resumed before this pause keeps
        // its value.
        if (currentPeerId == peerId)
            currentPeerId = 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_chat;
    }

    @Override
    public CharSequence getTitle() {
        // Users and groups show the profile name. Other conversations fall back to their title,
        // then to a placeholder string.
        if (favorites)
            return getResources().getString(R.string.favorites);
        if (conversation != null && conversation.title != null)
            return conversation.title;
        // A cached user or group gives the title; nothing cached yet shows the loading text.
        UserProfile profile = ImCache.getCachedUser(peerId);
        return profile != null ? (profile.isGroup ? profile.name : profile.getFullName()) : getResources().getString(R.string.loading);
    }

    /**
     * The conversation's photos, audio, documents and links open from the toolbar.
     */
    @Override
    protected void onRightPanel(LinearLayout panel) {
        // Favourites get no toolbar buttons, and nothing is added without a panel.
        if (favorites || panel == null)
            return;
        ImageView media = new ImageView(panel.getContext());
        media.setImageResource(R.drawable.ic_baseline_photo_album_24);
        media.setContentDescription(getString(R.string.chat_media));
        // A 40 dp square with 8 dp padding on each side leaves a 24 dp icon.
        media.setLayoutParams(new LinearLayout.LayoutParams(SVApp.dpToPx(40), SVApp.dpToPx(40)));
        media.setPadding(SVApp.dpToPx(8), SVApp.dpToPx(8), SVApp.dpToPx(8), SVApp.dpToPx(8));
        // The media screen gets the peer id and the account's db suffix.
        media.setOnClickListener(v -> showFragment(PeerMediaFragment.create(peerId, ImCache.dbSuffix)));
        panel.addView(media);
        ImageView encoding = new ImageView(panel.getContext());
        encoding.setImageResource(R.drawable.ic_encoded);
        encoding.setContentDescription(getString(R.string.message_encoding));
        encoding.setLayoutParams(new LinearLayout.LayoutParams(SVApp.dpToPx(40), SVApp.dpToPx(40)));
        encoding.setPadding(SVApp.dpToPx(8), SVApp.dpToPx(8), SVApp.dpToPx(8), SVApp.dpToPx(8));
        encoding.setOnClickListener(v -> showEncodingDialog());
        panel.addView(encoding);
    }

    /**
     * Picks how this peer's messages are encoded when sent: off, or one of the codecs. The AES
     * codec needs a key both sides share; a new random one is offered, or the stored one.
     */
    private void showEncodingDialog() {
        // Stored setting for this peer: first is the codec, second its key, third whether it is
        // switched on; null when nothing was stored.
        Triple<MessageCrypto.EncodingType, String, Boolean> current = PeerEncodingStore.getPeerEncoding(peerId);
        MessageCrypto.EncodingType[] types = MessageCrypto.EncodingType.values();
        // Slot 0 is the off entry and slot i+1 is types[i], so codecs A and B give the list off,
        // A, B.
        String[] names = new String[types.length + 1];
        names[0] = getString(R.string.encoding_off);
        for (int i = 0; i < types.length; i++)
            names[i + 1] = types[i].name();
        // The preselected row is 0 when nothing is stored or it is switched off, otherwise
        // ordinal+1; a stored, enabled codec of ordinal 1 checks row 2.
        int checked = current == null || !current.third ? 0 : current.first.ordinal() + 1;
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_encoding)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // which indexes names, so which-1 indexes types. AES goes through the key
                    // dialog with the stored key, or with null so a fresh one is made.
                    dialog.dismiss();
                    // Off keeps the stored codec and key but sets the flag false, so picking AES
                    // again offers the same key; with nothing stored nothing is written.
                    if (which == 0) {
                        if (current != null)
                            PeerEncodingStore.setPeerEncoding(peerId, current.first, current.second, false);
                        onEncodingChanged();
                    } else if (types[which - 1] == MessageCrypto.EncodingType.SL_AES)
                        showKeyDialog(current != null && current.second != null ? current.second : null);
                    else {
                        // Other codecs are stored with no key and switched on at once.
                        PeerEncodingStore.setPeerEncoding(peerId, types[which - 1], null, true);
                        onEncodingChanged();
                    }
                })
                .create().show();
    }

    private void showKeyDialog(String key) {
        // 32 random bytes in Base64 without line breaks give a 44-character key.
        if (key == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            key = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
        }
        android.widget.EditText input = new android.widget.EditText(getActivity());
        // The field starts with the stored or fresh key and may be edited; both sides must use the
        // same text.
        input.setText(key);
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.encoding_key)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Only OK saves, trimmed and switched on; Cancel leaves the previous setting
                    // untouched.
                    PeerEncodingStore.setPeerEncoding(peerId, MessageCrypto.EncodingType.SL_AES, input.getText().toString().trim(), true);
                    onEncodingChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Shown texts are decoded again with the new setting.
     */
    private void onEncodingChanged() {
        // Only message rows hold display text; separators are skipped.
        for (Entry entry : items) {
            if (entry.item instanceof Message2)
                ((Message2) entry.item).clearDisplayText();
        }
        // A full refresh makes every row bind again with freshly decoded text.
        notifyChanged();
    }

    @Override
    protected boolean isScrollToTopEnabled() {
        return false;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return false;
    }

    @Override
    protected boolean usesShimmer() {
        return false;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(getActivity());
        // Stacking from the end keeps a short history against the input panel.
        layoutManager.setStackFromEnd(true);
        return layoutManager;
    }

    /**
     * Clears everything loaded, so the next load starts again from the newest page.
     */
    @Override
    protected void onBeforeReload() {
        super.onBeforeReload();
        items.clear();
        // offset 0 makes the next request fetch the newest page; canLoadMoreUp comes back except
        // in favourites, which never page upward.
        offset = 0;
        canLoadMoreUp = !favorites;
    }

    public Message2 getReplyTo() {
        return replyMessage;
    }

    public void setReplyTo(Message2 message) {
        // editMessage is not cleared here, so an edit in progress still takes the bar in
        // updateReply.
        replyMessage = message;
        updateReply();
    }

    final void updatePinned() {
        // Called from page loads and pin callbacks, which may run before the view exists or after
        // it is gone.
        if (pinnedMessage == null)
            return;
        if (!favorites && conversation != null && conversation.pinnedMessage != null) {
            Message2 pinned = conversation.pinnedMessage;
            // The sender name comes from the shared title provider.
            pinName.setText(ImCache.titleProvider.getSenderName(pinned.fromId));
            // A pinned message without text shows the attachment placeholder.
            pinText.setText(pinned.text == null || pinned.text.isEmpty() ? getResources().getString(R.string.attachment) : pinned.getDisplayText());
            // Dates are in seconds; times 1000 gives the milliseconds Date needs.
            pinDate.setText(dayFormat.format(new Date(pinned.date * 1000L)));
            pinnedMessage.setVisibility(View.VISIBLE);
        } else
            pinnedMessage.setVisibility(View.GONE);
    }

    private void updateSubtitle() {
        if (subtitle == null)
            return;
        if (favorites) {
            subtitle.setText(R.string.saved_messages);
            return;
        }
        if (conversation == null) {
            subtitle.setText(R.string.loading);
            return;
        }
        String typing = conversation.describeTyping(ImCache.titleProvider);
        // Typing wins over every other subtitle; an empty description lets the other cases apply.
        if (!typing.isEmpty())
            subtitle.setText(typing);
        else if (peerId > 2000000000)
            subtitle.setText(getResources().getString(R.string.members_count, String.valueOf(conversation.memberCount)));
        else if (peerId < 0)
            subtitle.setText(R.string.group);
        else {
            // Private peers show online when the cached profile has a non-zero online type; an
            // uncached profile shows offline.
            UserProfile profile = ImCache.getCachedUser(peerId);
            subtitle.setText(profile != null && profile.onlineType != 0 ? R.string.online : R.string.offline);
        }
    }

    private void loadConversationThen(Runnable then) {
        // Fetches by peer id for this account; only the first returned conversation is used.
        new GetConversationsById(ImCache.dbSuffix, peerId).exec(new ApiCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                conversation = conversations.get(0);
                // then runs straight from the success callback once conversation is set.
                then.run();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // A failure ends the load through postShowError, and then is not run.
                postShowError();
            }
        });
    }

    @Override
    protected void loadData() {
        // When only peerId is known, the conversation is fetched first: the title and read marks
        // come from it.
        if (!favorites && conversation == null) {
            // Runs loadData again once the conversation is set, so this branch is passed on the
            // second call.
            loadConversationThen(this::loadData);
            return;
        }
        // Both sources share this callback, as both return a HistoryResult.
        ApiCallback<GetHistory.HistoryResult> callback = new ApiCallback<GetHistory.HistoryResult>() {
            @Override
            public void onSuccess(GetHistory.HistoryResult result) {
                onPageLoaded(result);
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                postShowError();
            }
        };
        // Page size 100 matches the lastPage test in onPageLoaded.
        if (favorites)
            new GetImportantMessages(offset, 100).exec(callback);
        else
            new GetHistory(offset, 100, peerId, ImCache.dbSuffix).exec(callback);
    }

    private void onPageLoaded(GetHistory.HistoryResult result) {
        // Profiles and groups go into the caches first so names and avatars resolve when rows
        // bind.
        ImCache.putUsers(result.profiles, ImCache.userCache);
        ImCache.putUsers(result.groups, ImCache.groupCache);
        if (!favorites && !result.conversations.isEmpty()) {
            // Only a chat's conversation carries its title: a user's or a group's keeps the profile name it was opened with.
            String title = conversation.title;
            // The kept object is updated through copyFrom rather than replaced, so the handlers
            // and menu callbacks holding it see the new state.
            conversation.copyFrom(result.conversations.get(0));
            if (peerId < 2000000000)
                conversation.title = title;
        }

        List<Entry> page = new ArrayList<>();
        for (Message2 message : result.messages) {
            // Each message is also saved to the message cache.
            ImCache.saveMessage(message);
            page.add(new Entry(message));
        }
        // Messages deleted on the server but kept in the cache are shown among this page: above its
        // oldest message unless it is the oldest page, and below its newest unless it is the newest.
        if (!favorites && AppSettings.isUndelete() && !page.isEmpty())
            ImCache.loadHistoryAround(page, peerId, result.messages.size() >= 100, offset != 0);
        // Read before the post: offset only advances inside it, so offset 0 here marks the newest
        // page. A 37-message result makes lastPage true.
        boolean firstPage = offset == 0;
        boolean lastPage = result.messages.size() < 100;

        // The list's state changes on the main thread only, where the adapter is told at once.
        getMainHandler().post(() -> {
            // Advances by the full page size even when fewer came back; after a short page
            // canLoadMoreUp is false, so no further page is asked for.
            offset += 100;
            if (lastPage)
                canLoadMoreUp = false;
            // Loaded pages are older history and are prepended.
            removeDates();
            items.addAll(0, page);
            update();
            // The data is updated even without a view; only view work stops here.
            if (getView() == null)
                return;
            if (getTitleView() != null)
                getTitleView().setText(getTitle());
            updateSubtitle();
            updatePinned();
            // A bot's keyboard stays under the input until the bot replaces it.
            if (conversation != null && conversation.keyboard != null)
                inputPanel.setAttachments(conversation.keyboard);
            showContent();
            LinearLayoutManager lm = getLayoutManager();
            // Position 0 is only ever valid here after update(), since update() has already added
            // the page's separators.
            if (firstPage) {
                // The first page opens at the newest row: 100 items with the spinner put it at
                // position 100. An older page pushes shown rows down by page.size(), so scrolling
                // to that position brings back near the top the row that was there.
                lm.scrollToPosition(items.size() - 1 + getTopOffset());
                if (onLoadMessage != 0) {
                    // -1 records no return point in jumps.
                    navigateToMessage(onLoadMessage, -1);
                    onLoadMessage = 0;
                }
            } else
                lm.scrollToPositionWithOffset(page.size() + getTopOffset(), 0);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sharing the activity's pool lets rows made ahead of time by holderFactory be reused
        // here.
        if (getActivity() instanceof MainActivity2)
            recyclerView.setRecycledViewPool(((MainActivity2) getActivity()).recycledViewPool);
        subtitle = view.findViewById(R.id.toolbar_subtitle);
        fabDown = view.findViewById(R.id.fab);

        fabDown.setOnClickListener((v) -> {
            if (jumps.isEmpty()) {
                // With no return point pending, the button goes to the newest row.
                recyclerView.scrollToPosition(items.size() - 1 + getTopOffset());
            } else {
                // Otherwise it returns to the most recently recorded message and drops it from the
                // stack.
                navigateToMessage(jumps.remove(jumps.size() - 1), -1);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                LinearLayoutManager layoutManager = getLayoutManager();
                // Loads more when the top row, which is the spinner, is visible and older
                // history remains.
                if (!isLoading() && canLoadMoreUp && !items.isEmpty() && layoutManager.findFirstVisibleItemPosition() == 0)
                    reloadSilently();

                // With 30 items and the spinner the newest row is at position 30, so the button
                // shows while the last visible position is 28 or less, or while jumps holds a
                // return point.
                int last = layoutManager.findLastVisibleItemPosition();
                // The button shows while the last visible row is more than two rows from the end.
                fabDown.setVisibility(last < items.size() - 2 + getTopOffset() || !jumps.isEmpty() ? View.VISIBLE : View.GONE);
                // The lowest fully visible row is the newest one surely seen; its index in items
                // is the position minus the spinner offset.
                int index = layoutManager.findLastCompletelyVisibleItemPosition() - getTopOffset();
                if (index < 0 || index >= items.size() || !(items.get(index).item instanceof Message2))
                    return;
                Message2 message = (Message2) items.get(index).item;
                // Auto-marking as read only happens for incoming unread messages past what was
                // already marked. It is skipped in favorites and for peers in "don't read" mode.
                if (!favorites && message.unread && !message.out && readLocal < message.id && !ChatFlagHelper.isAllowed(peerId))
                    read(message.id);
            }
        });

        // The panel is built anew with each view, with this fragment as its listener.
        inputPanel = new ChatInputPanel(view.findViewById(R.id.bottom_container), getChildFragmentManager(), this, true);
        // Hidden in favourites, in channels and where the user cannot write.
        inputPanel.setRootVisibility(isWriteBarDisabled() ? View.GONE : View.VISIBLE);
        inputPanel.setRecordingView(view.findViewById(R.id.recording_view));
        // Applies an inset that arrived before the panel existed.
        inputPanel.setBottomPadding(bottomInset);
        inputPanel.getInputField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only insertions count, so deleting text sends no typing notice.
                if (count > 0)
                    sendTyping();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        replyBar = view.findViewById(R.id.reply_bar);
        replyName = replyBar.findViewById(R.id.tv_reply_name);
        replyText = replyBar.findViewById(R.id.tv_reply_text);
        replyBar.findViewById(R.id.iv_pin_close).setOnClickListener(v -> {
            // Closing also cancels an edit and empties the field; closing a reply alone leaves
            // typed text in place.
            replyMessage = null;
            if (editMessage != null) {
                editMessage = null;
                inputPanel.setText("");
            }
            updateReply();
        });
        replyBar.setOnClickListener(v -> {
            // Tapping the bar scrolls to the edited or replied message if it is loaded.
            Message2 target = editMessage != null ? editMessage : replyMessage;
            if (target != null)
                navigateToMessage(target.id, -1);
        });

        pinnedMessage = view.findViewById(R.id.pinned_msg);
        pinName = pinnedMessage.findViewById(R.id.tv_pin_name);
        pinText = pinnedMessage.findViewById(R.id.tv_pin_text);
        pinDate = pinnedMessage.findViewById(R.id.tv_pin_time);
        pinnedMessage.setOnClickListener(v -> {
            if (conversation != null && conversation.pinnedMessage != null)
                navigateToMessage(conversation.pinnedMessage.id, -1);
        });

        SimpleDraweeView avatar = view.findViewById(R.id.im_chat_avatar);
        if (favorites || conversation == null)
            avatar.setVisibility(View.GONE);
        else {
            // The largest photo available is used: 200, then 100, then 50.
            avatar.setImageURI(conversation.photo200 != null ? conversation.photo200 : conversation.photo100 != null ? conversation.photo100 : conversation.photo50);
            // A channel opens its owner's profile, a chat its members, other conversations the peer.
            if (peerId < 2000000000 || conversation.isChannel)
                avatar.setOnClickListener(v -> showFragment(ProfileFragment.newInstance(conversation.isChannel ? conversation.ownerId : peerId)));
            else
                avatar.setOnClickListener(v -> showFragment(ChatMembersFragment.newInstance(peerId, ImCache.dbSuffix)));
        }

        showWallpaper(view);
        if (!favorites) {
            // The saved draft is restored for real peers; onDestroyView saves it again.
            ImCache.loadDraft(this, inputPanel, peerId);
            if (pendingAttachments != null) {
                for (Attachment attachment : pendingAttachments)
                    inputPanel.onAttachmentAdded(attachment);
                // Set to null so the shared attachments are added once, not again when the view is
                // rebuilt.
                pendingAttachments = null;
            }
        }
        // First fill of the header and bars from what is already known; onPageLoaded refreshes
        // them.
        updateSubtitle();
        updatePinned();
        updateReply();
    }

    /**
     * The wallpaper chosen in the settings: a colour stored as "#" and its int, or a picture file.
     * The list's own background is cleared so the wallpaper shows through.
     */
    private void showWallpaper(View view) {
        // null means no wallpaper, and the list keeps its own background.
        String wallpaper = AppSettings.getWallpaper();
        wallpaperView = view.findViewById(R.id.chat_wallpaper);
        if (wallpaper == null)
            return;
        wallpaperView.setVisibility(View.VISIBLE);
        if (wallpaper.startsWith("#")) {
            // The part after "#" is parsed as a decimal ARGB int, so "#-16777216" is opaque black,
            // while a hex value such as "#FF0000" throws NumberFormatException.
            wallpaperView.setImageDrawable(new ColorDrawable(Integer.parseInt(wallpaper.substring(1))));
        } else {
            // Any other value is taken as a file path.
            wallpaperView.setImageURI(Uri.fromFile(new File(wallpaper)));
            if (AppSettings.isWallpaperMotion())
                wallpaperView.startParallax(true);
        }
        recyclerView.setBackground(null);
        // The content layout's first child loses its background too, when there is one.
        if (getContentLayout() instanceof ViewGroup && ((ViewGroup) getContentLayout()).getChildCount() > 0)
            ((ViewGroup) getContentLayout()).getChildAt(0).setBackground(null);
    }

    @Override
    public void onDestroyView() {
        // Parallax stops before the view goes.
        if (wallpaperView != null)
            wallpaperView.stopParallax();
        if (inputPanel != null) {
            // No draft is saved during an edit, so the edited text does not come back as a draft.
            if (!favorites && editMessage == null)
                ImCache.saveDraft(this, inputPanel, peerId);
            inputPanel.hideEmojiPopup();
        }
        super.onDestroyView();
    }

    /**
     * The input panel sits under the list, so the bottom inset goes to the panel only.
     */
    @Override
    public void setBottomPadding(int padding) {
        bottomInset = padding;
        if (inputPanel != null)
            inputPanel.setBottomPadding(padding);
    }

    private boolean isWriteBarDisabled() {
        // Before the conversation is loaded, writing stays enabled except in favourites.
        return favorites || (conversation != null && (conversation.isChannel || !conversation.canWrite));
    }

    /**
     * Tells the peer that the user types, at most once in 5 s, unless typing is hidden for it.
     */
    private void sendTyping() {
        // Typing at 0 s sends a notice, at 3 s nothing, at 5.2 s a second one.
        if (favorites || UserFlagHelper.isTypingHidden(peerId) || System.currentTimeMillis() - lastTypingSent < 5000)
            return;
        lastTypingSent = System.currentTimeMillis();
        // Sent with no callback, so its result is not handled here.
        new SetActivityRequest(peerId, SetActivityRequest.ActivityType.TYPING, ImCache.dbSuffix).exec(null);
    }

    final void navigateToMessage(int mid, int point) {
        // Linear search over the loaded rows; a message not loaded yet is not scrolled to and no
        // return point is kept.
        for (int i = 0; i < items.size(); i++) {
            Entry entry = items.get(i);
            if (entry.item instanceof Message2 && ((Message2) entry.item).id == mid) {
                // The offset puts the target just below the action bar and top padding.
                if (recyclerView != null) {
                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(i + getTopOffset(), getActionBarHeight() + getTopPadding());
                    // point is the message to come back to later; -1 stores none.
                    if (point != -1)
                        jumps.add(point);
                }
                break;
            }
        }
    }

    final void updateReply() {
        if (replyBar == null)
            return;
        // An edit wins over a reply when both are set.
        Message2 shown = editMessage != null ? editMessage : replyMessage;
        if (shown != null) {
            replyName.setText(editMessage != null ? getResources().getString(R.string.editing) : ImCache.titleProvider.getSenderName(shown.fromId));
            // Attachment-only messages show the placeholder in italics.
            if (shown.text == null || shown.text.isEmpty()) {
                String at = getResources().getString(R.string.attachment);
                Spannable spannable = new SpannableString(at);
                // The span covers the whole placeholder, from 0 to its length.
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, at.length(), 0);
                replyText.setText(spannable);
            } else {
                replyText.setText(shown.getDisplayText());
            }
            replyBar.setVisibility(View.VISIBLE);
        } else
            replyBar.setVisibility(View.GONE);
    }

    private void removeDates() {
        // Removing through the iterator is needed; removing from items inside a for-each would
        // throw ConcurrentModificationException.
        for (Iterator<Entry> iterator = items.iterator(); iterator.hasNext(); ) {
            if (iterator.next().item instanceof DateItem)
                iterator.remove();
        }
    }

    /**
     * Rebuilds the derived rows and flags from scratch, so it is safe to call again after any
     * insert, delete or page load. Day separators are dropped and re-added, and the isFirst/isLast
     * bubble grouping is recomputed. Runs on the main thread only.
     */
    final void update() {
        // Old separators go first, because the next loop casts every row to Message2.
        removeDates();
        long lastTime = 0;
        // Message dates are UTC seconds. Adding the local zone offset before dividing by 86400
        // compares local calendar days.
        long shift = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L;
        // With shift 10800 (UTC+3), date 75600 gives (75600+10800)/86400 = 1, so 21:00 UTC lands
        // on the next local day. lastTime starts at 0, so the first message gets a separator
        // unless it shares a local day with time 0.
        for (int i = 0; i < items.size(); i++) {
            Message2 message = (Message2) items.get(i).item;
            if ((message.date + shift) / 86400L != (lastTime + shift) / 86400L) {
                // The separator is inserted before the message, and i steps past it so that
                // message is not checked twice.
                items.add(i, new Entry(new DateItem(message.date)));
                i++;
            }
            lastTime = message.date;
        }

        // -1 means no sender yet, so the next message starts a group.
        int lastId = -1;
        for (int i = 0; i < items.size(); i++) {
            Entry entry = items.get(i);
            // A separator or a chat action ends the bubble group before it and starts a new group
            // after it.
            if (entry.item instanceof DateItem || ((Message2) entry.item).actionType != null) {
                if (i != 0)
                    items.get(i - 1).isLast = true;
                // size >= i + 2 means a row exists at i + 1.
                if (items.size() >= i + 2)
                    items.get(i + 1).isFirst = true;
                lastId = -1;
                continue;
            }
            Message2 message = (Message2) entry.item;
            // For senders A, A, B: the first A starts a group, the second A clears the first A's
            // isLast, and B sets the second A's isLast; the last row is fixed after the loop.
            if (i != 0)
                items.get(i - 1).isLast = (lastId != message.fromId);
            entry.isFirst = (lastId != message.fromId);
            // Cleared here and set by the next row or by the final line.
            entry.isLast = false;
            lastId = message.fromId;
        }
        // The newest row always ends its group.
        if (items.size() > 0)
            items.get(items.size() - 1).isLast = true;
    }

    /**
     * Calls are chained one at a time. On success, readLocal records the id that was just
     * confirmed, and the next queued request is sent.
     */
    final void read(int lastId) {
        // While one request runs, the id waits in readPending.
        if (readingNow) {
            readPending.add(new MarkAsRead(peerId, lastId, ImCache.dbSuffix));
            return;
        }
        readingNow = true;
        // readLocal rises before the request goes, so onScrolled does not ask for the same id
        // again while it runs; max keeps it from going down.
        readLocal = Math.max(readLocal, lastId);
        new MarkAsRead(peerId, lastId, ImCache.dbSuffix).exec(new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                // The same callback is passed to each queued request, so the chain runs until the
                // queue is empty and only then clears readingNow.
                if (!readPending.isEmpty())
                    readPending.remove(0).exec(this);
                else
                    readingNow = false;
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // On failure the queue is kept; it is sent after the next read() call succeeds.
                readingNow = false;
            }
        });
    }

    private boolean isOwnEvent(int sourceId, int eventPeerId) {
        // Matches the account through dbSuffix and this peer; the favourites screen takes none of
        // these events.
        return sourceId == ImCache.dbSuffix && !favorites && eventPeerId == peerId;
    }

    @MethodAnnotation
    public void onNewMessage(ForwardedMessageEvent event) {
        if (event.message == null || !isOwnEvent(event.sourceId, event.message.peerId))
            return;
        // items changes only on the main thread, so the insert is posted there.
        getMainHandler().post(() -> insertMessage(event.message));
    }

    final void insertMessage(Message2 message) {
        // A message whose id is in pending is already shown as a sent message. Its content is
        // refreshed in place and the pending mark is dropped, so no duplicate row is inserted.
        if (pending.contains(message.id)) {
            // The echo row already carries this id, set by onMessageReady's send callback.
            Entry entry = getEntry(message.id);
            if (entry != null)
                entry.item = message;
            // Cast to Integer so remove(Object) drops the id instead of the element at that index.
            pending.remove((Integer) message.id);
            notifyChanged();
            return;
        }
        // New messages go at the end, the newest position.
        items.add(new Entry(message));
        // A keyboard on the new message replaces the input panel's attachments.
        if (message.keyboard != null && inputPanel != null)
            inputPanel.setAttachments(message.keyboard);
        // Every loaded message moves one step further from the newest end, so the next page's
        // offset rises by one.
        offset++;
        update();
        // Without a view the data is still updated.
        if (recyclerView == null)
            return;
        getAdapter().notifyDataSetChanged();
        LinearLayoutManager lm = getLayoutManager();
        // With 50 items and the spinner it scrolls when the last visible position is 48 or more;
        // outgoing messages always scroll.
        if (message.out || lm.findLastVisibleItemPosition() >= items.size() - 3 + getTopOffset())
            recyclerView.smoothScrollToPosition(items.size() - 1 + getTopOffset());
    }

    @MethodAnnotation
    public void onMessageEdited(NewMessageEvent event) {
        if (event.message == null || !isOwnEvent(event.sourceId, event.message.peerId))
            return;
        getMainHandler().post(() -> {
            // Edits of messages not loaded are ignored.
            Entry entry = getEntry(event.message.id);
            if (entry == null)
                return;
            Message2 message = (Message2) entry.item;
            message.text = event.message.text;
            message.attachments = event.message.attachments;
            message.forwardedMessages = event.message.forwardedMessages;
            // Only text, attachments and forwards come from the event; the rest of the row stays.
            message.isEdited = true;
            // The cached display text is dropped so the edited text is decoded on the next bind.
            message.clearDisplayText();
            notifyChanged();
        });
    }

    @MethodAnnotation
    public void onMessageDeleted(PendingIdEvent event) {
        // The peer is not checked; getEntry finds nothing for another peer's id.
        if (event.sourceId != ImCache.dbSuffix)
            return;
        getMainHandler().post(() -> onMessageDeletedInternal(event.itemId));
    }

    /**
     * Removes the row with this id, or only marks it deleted when deleted messages are kept. The
     * paging offset moves back for a removed row.
     */
    final void onMessageDeletedInternal(int mid) {
        Entry entry = getEntry(mid);
        if (entry == null)
            return;
        // Kept rows are dimmed by bindEntry instead of removed.
        if (AppSettings.isUndelete()) {
            ((Message2) entry.item).deleted = true;
        } else {
            items.remove(entry);
            // A removed row no longer counts toward offset.
            offset--;
        }
        // Separators and groups are rebuilt around the gap.
        update();
        // A pending reply to the deleted message is dropped.
        if (replyMessage != null && replyMessage.id == mid) {
            replyMessage = null;
            updateReply();
        }
        notifyChanged();
    }

    @MethodAnnotation
    public void onMessageReadIn(ReadMarkEvent event) {
        if (!isOwnEvent(event.sourceId, event.peerId))
            return;
        getMainHandler().post(() -> {
            for (Entry entry : items) {
                // Incoming rows up to the event's id become read.
                if (entry.item instanceof Message2 && !((Message2) entry.item).out && ((Message2) entry.item).id <= event.messageId)
                    ((Message2) entry.item).unread = false;
            }
            // max keeps an older event from moving the mark back.
            conversation.inReadId = Math.max(conversation.inReadId, event.messageId);
            notifyChanged();
        });
    }

    @MethodAnnotation
    public void onMessageReadOut(ChatPairEvent event) {
        if (!isOwnEvent(event.sourceId, event.peerId))
            return;
        getMainHandler().post(() -> {
            for (Entry entry : items) {
                // Outgoing rows up to the id become read, which turns their single check into a
                // double one.
                if (entry.item instanceof Message2 && ((Message2) entry.item).out && ((Message2) entry.item).id <= event.messageId)
                    ((Message2) entry.item).unread = false;
            }
            conversation.outReadId = Math.max(conversation.outReadId, event.messageId);
            notifyChanged();
        });
    }

    @MethodAnnotation
    public void onTyping(TypingUpdateEvent event) {
        if (!isOwnEvent(event.sourceId, event.peerId))
            return;
        getMainHandler().post(() -> {
            // The ids are copied into a new list rather than sharing the event's.
            conversation.typingUserIds = new ArrayList<>(event.userIds);
            updateSubtitle();
        });
    }

    @MethodAnnotation
    public void onStopTyping(TypingUpdateEvent.TypingEntry event) {
        if (!isOwnEvent(event.sourceId, event.peerId))
            return;
        getMainHandler().post(() -> {
            // Cast to Integer so the user id is removed by value, not taken as an index.
            conversation.typingUserIds.remove((Integer) event.userId);
            updateSubtitle();
        });
    }

    private void notifyChanged() {
        if (recyclerView != null && getAdapter() != null)
            getAdapter().notifyDataSetChanged();
    }

    /**
     * Adapter position 0 is a spinner row while more history can be loaded, so every adapter
     * position equals the items index plus this value.
     */
    final int getTopOffset() {
        // 10 items with more to load give 11 adapter rows; once the last page arrives the spinner
        // row goes and positions equal indexes.
        return canLoadMoreUp && !items.isEmpty() ? 1 : 0;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<MessageViewHolder>() {
            @Override
            public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new MessageViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(MessageViewHolder holder, int position) {
                // The spinner row binds nothing.
                if (position < getTopOffset())
                    return;
                bindEntry(holder, items.get(position - getTopOffset()), position);
            }

            @Override
            public int getItemCount() {
                return items.size() + getTopOffset();
            }

            @Override
            public int getItemViewType(int position) {
                // 3 is the spinner, 2 a separator or action, 1 outgoing and 0 incoming;
                // MessageViewHolder picks its layout by these.
                if (position < getTopOffset())
                    return 3;
                Item item = items.get(position - getTopOffset()).item;
                if (item instanceof DateItem || ((Message2) item).actionType != null)
                    return 2;
                return ((Message2) item).out ? 1 : 0;
            }
        };
    }

    private void bindEntry(MessageViewHolder holder, Entry entry, int position) {
        if (entry.item instanceof DateItem) {
            // Separators use only the text view and hide the time.
            holder.time.setVisibility(View.GONE);
            holder.text.setText(dayFormat.format(new Date(((DateItem) entry.item).timestamp * 1000L)));
            return;
        }
        final Message2 msg = (Message2) entry.item;
        if (msg.actionType != null) {
            // Actions show only their time and text, with no bubble parts.
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(timeFormat.format(new Date(msg.date * 1000L)));
            holder.text.setText(msg.getActionText(true));
            return;
        }
        // Outgoing rows skip the name and avatar views.
        if (!msg.out) {
            // Sender names and avatars show in favourites and for peers above 2000000000; the name
            // tops a group and the avatar ends it.
            boolean showSender = favorites || peerId > 2000000000;
            holder.name.setVisibility(showSender && entry.isFirst ? View.VISIBLE : View.GONE);
            holder.name.setText(ImCache.titleProvider.getSenderName(msg.fromId));
            UserProfile sender = ImCache.getCachedUser(msg.fromId);
            // INVISIBLE keeps the avatar's space in a group's other rows so the bubbles line up;
            // GONE drops it where senders are not shown.
            if (showSender && entry.isLast) {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.avatar.setImageURI(sender != null ? sender.photo100 : null);
                holder.avatar.setOnClickListener(v -> showFragment(ProfileFragment.newInstance(msg.fromId)));
            } else
                holder.avatar.setVisibility(showSender ? View.INVISIBLE : View.GONE);
        }
        holder.text.setText(msg.getDisplayText());
        // Empty text, as with attachment-only messages, hides the text view.
        holder.text.setVisibility(holder.text.length() == 0 ? View.GONE : View.VISIBLE);
        // Rows of deleted messages kept by undelete are half transparent.
        holder.itemView.setAlpha(msg.deleted ? 0.5f : 1f);

        // Outgoing rows show a check for unread or read unless checks are hidden; a message still
        // being sent shows a clock instead.
        String timeText = timeFormat.format(new Date(msg.date * 1000L));
        // Ids of zero or below are local echoes still waiting for their server id and show a
        // clock. Outgoing rows otherwise show one check while unread and two once read; the edit
        // mark shows only on rows without checks.
        if (msg.id <= 0)
            holder.time.setText("\u23f1 " + timeText);
        else if (!hideChecks && msg.out)
            holder.time.setText((msg.unread ? "\u2713 " : "\u2713\u2713 ") + timeText);
        else
            holder.time.setText(timeText + (msg.isEdited ? " \u270e" : ""));

        if (msg.replyMessage != null) {
            Message2 reply = msg.replyMessage;
            holder.replyName.setText(ImCache.titleProvider.getSenderName(reply.fromId));
            holder.replyText.setText(reply.text == null || reply.text.isEmpty() ? getResources().getString(R.string.attachment) : reply.getDisplayText());
            // Following a reply pushes this message's id so fabDown can come back here.
            holder.reply.setOnClickListener(v -> navigateToMessage(reply.id, msg.id));
            holder.reply.setVisibility(View.VISIBLE);
        } else {
            holder.reply.setVisibility(View.GONE);
        }

        // Forwarded messages are laid out after the plain attachments, in one list.
        List<Attachment> all = new ArrayList<>();
        if (msg.attachments != null)
            all.addAll(msg.attachments);
        if (msg.forwardedMessages != null)
            all.addAll(msg.forwardedMessages);
        // The holder may be recycled, so the previous row's attachment views go back to
        // attachmentHolder before new ones are built.
        attachmentHolder.releaseView(holder.attaches);
        // true is passed only for the last outgoing row of a group.
        AttachmentsLayouts.buildAttachments(attachmentHolder, msg, msg.out && entry.isLast, all, holder.attaches);

        holder.itemView.setOnClickListener(v -> showMessageMenu(msg));
        holder.text.setOnClickListener(v -> showMessageMenu(msg));
    }

    private void showMessageMenu(Message2 msg) {
        // Unconfirmed echoes get no menu, as they have no server id yet.
        if (msg.id <= 0)
            return;
        List<ActionSheetDialog.ActionSheetItem> menu = new ArrayList<>();
        // Reply needs a conversation the user can write to.
        if (!favorites && !isWriteBarDisabled())
            menu.add(new ActionSheetDialog.ActionSheetItem(R.id.reply, R.string.reply));
        // Forward needs MainActivity2 for ForwardSheet.
        if (getActivity() instanceof MainActivity2)
            menu.add(new ActionSheetDialog.ActionSheetItem(R.id.forward, R.string.forward));
        menu.add(new ActionSheetDialog.ActionSheetItem(R.id.copy, R.string.copy));
        // Offered only for messages from sender id 100 whose text holds at least one digit.
        if (msg.fromId == 100 && msg.text != null && TWOFA_PATTERN.matcher(msg.text).find())
            menu.add(new ActionSheetDialog.ActionSheetItem(R.id.copy_2fa, R.string.copy_2fa));
        // Editing is limited to own messages that AttachmentsLayouts.isEditable accepts for this
        // peer.
        if (msg.out && !favorites && AttachmentsLayouts.isEditable(msg, peerId))
            menu.add(new ActionSheetDialog.ActionSheetItem(R.id.edit, R.string.edit));
        menu.add(msg.important ? new ActionSheetDialog.ActionSheetItem(R.id.unfavorite, R.string.unfavorite)
                : new ActionSheetDialog.ActionSheetItem(R.id.favorite, R.string.favorite));
        // Manual mark-as-read is offered only where scrolling does not already mark messages
        // read: for peers in "don't read" mode, on an incoming unread message.
        if (!favorites && ChatFlagHelper.isAllowed(peerId) && msg.unread && !msg.out)
            menu.add(new ActionSheetDialog.ActionSheetItem(R.id.read_until_current, R.string.read_until_current));
        // Pin or unpin only where the conversation allows changing the pin; the pinned message
        // itself offers unpin.
        if (!favorites && conversation != null && conversation.canChangePin)
            menu.add(conversation.pinnedMessage != null && conversation.pinnedMessage.id == msg.id
                    ? new ActionSheetDialog.ActionSheetItem(R.id.unpin_message, R.string.unpin_message)
                    : new ActionSheetDialog.ActionSheetItem(R.id.pin_message, R.string.pin_message));
        // Delete is left out in favourites and handled by ForwardActionSheet elsewhere.
        if (!favorites)
            menu.add(new ActionSheetDialog.ActionSheetItem(R.id.delete, R.string.delete, true));
        UiHelper.createActionSheet(getActivity()).setItems(menu)
                .setClickListener(item -> onMessageAction(msg, item)).present();
    }

    private boolean onMessageAction(Message2 msg, ActionSheetDialog.ActionSheetItem item) {
        switch (item.value) {
            case R.id.copy:
                // Copies the decoded display text, not the stored text.
                TextUtils2.copyToClipboard(msg.getDisplayText().toString());
                return true;
            case R.id.copy_2fa:
                // For "Code 12-34" the copied text is "1234".
                TextUtils2.copyToClipboard(getCodeFrom2FAMsg(msg.text));
                return true;
            case R.id.read_until_current:
                // Marks everything up to this message through the same queue that scrolling uses.
                read(msg.id);
                return true;
            case R.id.reply:
                // Choosing reply cancels an edit in progress.
                editMessage = null;
                setReplyTo(msg);
                return true;
            case R.id.forward:
                // The forward sheet sends the message id to the chats picked there.
                ForwardSheet.setForwardPeers((MainActivity2) getActivity(), new ArrayList<>(Collections.singletonList(msg.id)));
                return true;
            case R.id.edit:
                replyMessage = null;
                // The field gets msg.text, not the display text, and any reply is cancelled.
                editMessage = msg;
                inputPanel.setText(msg.text);
                updateReply();
                return true;
            case R.id.delete:
                // Admin ids come from the conversation, or an empty list when none is loaded.
                new ForwardActionSheet(peerId, false, conversation != null ? conversation.adminIds : new ArrayList<>(), msg).showSheet(getActivity());
                return true;
            case R.id.favorite:
            case R.id.unfavorite: {
                // One branch serves both items; the flag comes from which one was chosen.
                boolean important = item.value == R.id.favorite;
                new MarkAsImportant(important, msg.id).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // The flag is set on the callback's thread, and the menu reads it the next
                        // time it opens.
                        msg.important = important;
                        getMainHandler().post(() -> {
                            Toast.makeText(SVApp.instance, important ? R.string.marked_as_favorite : R.string.marked_as_not_favorite, Toast.LENGTH_SHORT).show();
                            // In favourites, un-favouriting also removes the row.
                            if (favorites && !important) {
                                items.remove(getEntry(msg.id));
                                update();
                                notifyChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                return true;
            }
            case R.id.pin_message:
                new PinMessage(ImCache.dbSuffix, peerId, msg.id).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Stored first, then the banner is refreshed on the main thread.
                        conversation.pinnedMessage = msg;
                        getMainHandler().post(ChatFragment.this::updatePinned);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                return true;
            case R.id.unpin_message:
                new UnpinMessageRequest(peerId, msg.id).exec(new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        conversation.pinnedMessage = null;
                        getMainHandler().post(ChatFragment.this::updatePinned);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
                return true;
        }
        // false for ids this menu does not handle.
        return false;
    }

    final Entry getEntry(int mid) {
        // Linear search over message rows only; null when the message is not loaded.
        for (Entry entry : items) {
            if (entry.item instanceof Message2 && ((Message2) entry.item).id == mid)
                return entry;
        }
        return null;
    }

    final String getCodeFrom2FAMsg(String text) {
        Matcher matcher = TWOFA_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();
        // Each find() returns the next single digit, so all digits join in order.
        while (matcher.find()) {
            result.append(matcher.group());
        }
        return result.toString();
    }

    @Override
    public void onReplyCancelled() {
        replyMessage = null;
        updateReply();
    }

    @Override
    public void onKeyboardOffset(int offset) {
        // The list scrolls by the keyboard's offset so the same rows stay in view.
        if (recyclerView != null)
            recyclerView.scrollBy(0, offset);
    }

    @Override
    public void onStickerSent(Sticker sticker) {
        if (favorites)
            return;
        // No echo row is added: the sticker shows when its new-message event arrives. 0 means no
        // reply, and each send gets a fresh random id.
        new SendMessageRequest(peerId, sticker.stickerId, replyMessage == null ? 0 : replyMessage.id, random.nextInt(), ImCache.dbSuffix)
                .exec(new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        getMainHandler().post(() -> Toast.makeText(SVApp.instance, R.string.message_error, Toast.LENGTH_SHORT).show());
                    }
                });
        // The reply is cleared when the request is issued, not when it succeeds.
        replyMessage = null;
        updateReply();
    }

    @Override
    public void onUriPicked(GraffitiAttachment2 graffiti) {
        // A graffiti goes through the normal send path with empty text.
        List<Attachment> list = new ArrayList<>();
        list.add(graffiti);
        onMessageReady("", list);
    }

    /**
     * Sent with no reply, forwards or attachments and no callback; the reply bar is left as it is.
     */
    @Override
    public void onAttachmentPicked(Message2.Keyboard.KeyboardButton button) {
        // A bot keyboard button sends its label with the button's payload.
        new SendMessageRequest(peerId, button.label, new ArrayList<>(), new ArrayList<>(), 0, random.nextInt(), ImCache.dbSuffix)
                .setPayload(button.payload).exec(null);
    }

    /**
     * Shows the message immediately as a pending local echo, then sends it. Forwards and uploads
     * are taken out of the panel's list, which it clears right after this call. The send waits
     * until every upload has produced a real attachment.
     */
    @Override
    public void onMessageReady(String text, List<Attachment> items) {
        if (favorites)
            return;
        List<Attachment> attaches = new ArrayList<>();
        List<Integer> fwds = new ArrayList<>();
        List<ForwardedMessageAttachment> fwdMessages = new ArrayList<>();
        List<UploadableAttachment> uploads = new ArrayList<>();
        GeoAttachment geo = null;
        // The last geo attachment wins; forwards keep their ids for the request and their objects
        // for the echo, uploads wait, the rest go as they are.
        for (Attachment attach : items) {
            if (attach instanceof GeoAttachment)
                geo = (GeoAttachment) attach;
            else if (attach instanceof ForwardedMessageAttachment) {
                fwds.add(((ForwardedMessageAttachment) attach).messageId);
                fwdMessages.add((ForwardedMessageAttachment) attach);
            } else if (attach instanceof UploadableAttachment)
                uploads.add((UploadableAttachment) attach);
            else
                attaches.add(attach);
        }

        // Text goes out encoded with the peer's scheme when one is switched on for it.
        Triple<MessageCrypto.EncodingType, String, Boolean> scheme = PeerEncodingStore.getPeerEncoding(peerId);
        // Empty text is never encoded.
        final String outText = scheme != null && scheme.third && !text.isEmpty() ? MessageCrypto.encodeWithScheme(text, scheme) : text;

        if (editMessage != null) {
            Message2 edited = editMessage;
            // Cleared before the request so the bar closes at once.
            editMessage = null;
            updateReply();
            // The edit sends the message's existing attachments, or an empty list.
            List<Attachment> kept = edited.attachments != null ? edited.attachments : new ArrayList<>();
            new EditMessageRequest(edited.id, peerId, outText, kept, ImCache.dbSuffix).exec(new ApiCallback<Integer>() {
                @Override
                public void onSuccess(Integer result) {
                    getMainHandler().post(() -> {
                        // The local row changes only after the server accepts the edit.
                        edited.text = outText;
                        edited.isEdited = true;
                        edited.clearDisplayText();
                        notifyChanged();
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                    getMainHandler().post(() -> Toast.makeText(SVApp.instance, R.string.message_error, Toast.LENGTH_SHORT).show());
                }
            });
            return;
        }

        // One random id goes on both the echo row and the request, so both describe the same send.
        final int randomId = random.nextInt();
        final Message2 reply = replyMessage;
        Message2 msg = new Message2();
        msg.peerId = peerId;
        msg.text = outText;
        // nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE-1, so the echo id is 0 or negative,
        // the range bindEntry and showMessageMenu treat as unconfirmed.
        msg.id = -random.nextInt(Integer.MAX_VALUE);
        // Unread, outgoing and dated now, so it shows as the newest row with a clock.
        msg.unread = true;
        msg.fromId = AccountManager.getCurrentId();
        msg.randomId = randomId;
        msg.out = true;
        msg.date = System.currentTimeMillis() / 1000L;
        msg.replyMessage = reply;
        msg.attachments = attaches;
        msg.forwardedMessages = fwdMessages;
        // insertMessage raises offset and scrolls down, since msg.out is true.
        insertMessage(msg);
        replyMessage = null;
        updateReply();

        final GeoAttachment position = geo;
        // Built once and run either now or after the uploads, with reply and position captured.
        Runnable send = () -> {
            SendMessageRequest request = new SendMessageRequest(peerId, outText, attaches, fwds, reply == null ? 0 : reply.id, randomId, ImCache.dbSuffix);
            // A position goes as the message's coordinates, not as an attachment.
            if (position != null) {
                request.param("lat", position.latitude);
                request.param("long", position.longitude);
            }
            request.exec(new ApiCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        getMainHandler().post(() -> {
                            // If the new-message event came first, its row already holds this id:
                            // that row is removed and offset undone, and the echo stays. Otherwise
                            // the id waits in pending for the event.
                            Entry duplicate = getEntry(result);
                            if (duplicate == null)
                                pending.add(result);
                            else {
                                ChatFragment.this.items.remove(duplicate);
                                offset--;
                            }
                            // The echo now carries the real id, so its clock gives way to a check
                            // and its menu opens.
                            msg.id = result;
                            update();
                            notifyChanged();
                        });
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        getMainHandler().post(() -> Toast.makeText(SVApp.instance, R.string.message_error, Toast.LENGTH_SHORT).show());
                    }
                });
        };

        // Without uploads the request goes out on the calling thread.
        if (uploads.isEmpty()) {
            send.run();
            return;
        }
        // Uploads run on a new thread so the waiting below does not block the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Uploads run one at a time, in order; each is awaited before the next
                    // starts.
                    for (UploadableAttachment upload : uploads) {
                        // A fresh flag per upload; either callback sets it when that upload ends.
                        AtomicBoolean done = new AtomicBoolean(false);
                        AttachmentUploader.upload(upload, ImCache.dbSuffix, new AttachmentUploader.UploadCallback<Attachment>() {
                            @Override
                            public void onProgress(int percent) {
                            }

                            @Override
                            public void onUploaded(Attachment result) {
                                // attaches is the same list object as msg.attachments, so the
                                // echoed message shows the uploaded attachment too.
                                attaches.add(result);
                                done.set(true);
                            }

                            @Override
                            public void onError(Exception e) {
                                e.printStackTrace();
                                // A failed upload also sets the flag, so the message goes out
                                // without it.
                                done.set(true);
                            }
                        });
                        // Polls every 100 ms until the upload ends.
                        while (!done.get())
                            sleep(100);
                    }
                    // The request is built and sent from this thread.
                    send.run();
                } catch (InterruptedException e) {
                    // An interrupt skips sending, and the echo row keeps its clock.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * One row of the list. The spinner row is a bare ProgressBar, so its other fields stay null.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Fields the view type lacks stay null: service rows fill only text and time, the spinner
         * fills none.
         */
        TextView name;
        TextView text;
        TextView time;
        SimpleDraweeView avatar;
        View reply;
        TextView replyName;
        TextView replyText;
        LinearLayout attaches;

        MessageViewHolder(ViewGroup parent, int viewType) {
            // Type 3 is a bare spinner, 2 the service layout, 1 the outgoing and 0 the incoming
            // layout.
            super(viewType == 3 ? new ProgressBar(parent.getContext()) : LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 2 ? R.layout.message_service : (viewType == 1 ? R.layout.message_out : R.layout.message_in), parent, false));
            if (viewType == 3) {
                // The spinner row is full width and 32 dp tall.
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SVApp.dpToPx(32)));
                return;
            }
            text = itemView.findViewById(R.id.im_text);
            time = itemView.findViewById(R.id.im_time);
            // Service rows have no name, avatar, reply or attachment views.
            if (viewType == 2)
                return;
            name = itemView.findViewById(R.id.im_name);
            avatar = itemView.findViewById(R.id.im_avatar);
            reply = itemView.findViewById(R.id.msg_reply);
            replyName = itemView.findViewById(R.id.tv_reply_name);
            replyText = itemView.findViewById(R.id.tv_reply_text);
            attaches = itemView.findViewById(R.id.attaches);
        }
    }
}
