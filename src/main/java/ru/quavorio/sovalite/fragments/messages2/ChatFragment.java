package ru.quavorio.sovalite.im.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.GraffitiAttachment;
import ru.quavorio.sovalite.attachments.StickerAttachment;
import ru.quavorio.sovalite.attachments.internal.FwdAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingPhotoAttachment;
import ru.quavorio.sovalite.attachments.pending.Uploader;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.Constants;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.general.UsersGet;
import ru.quavorio.sovalite.core.api.groups.GroupsGetById;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.ProfileFragment;
import ru.quavorio.sovalite.fragments.base.HideableNavigationFragment;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.im.ConversationType;
import ru.quavorio.sovalite.im.DNR;
import ru.quavorio.sovalite.im.LongPollService;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.im.api.MessagesGetHistory;
import ru.quavorio.sovalite.im.api.MessagesGetImportant;
import ru.quavorio.sovalite.im.api.MessagesMarkAsImportant;
import ru.quavorio.sovalite.im.api.MessagesMarkAsRead;
import ru.quavorio.sovalite.im.api.MessagesPinMessage;
import ru.quavorio.sovalite.im.api.MessagesSend;
import ru.quavorio.sovalite.im.menu.DeleteMessageBottomSheet;
import ru.quavorio.sovalite.recycler.FastScrollLinearLayoutManager;
import ru.quavorio.sovalite.recycler.RecyclerTopBottomPaddingDecoration;
import ru.quavorio.sovalite.utils.ChatUtils;
import ru.quavorio.sovalite.utils.DrawableUtils;
import ru.quavorio.sovalite.utils.Logger;
import ru.quavorio.sovalite.utils.TextUtils;
import ru.quavorio.sovalite.utils.TimeUtils;
import ru.quavorio.sovalite.utils.ViewUtils;
import ru.quavorio.sovalite.view.menu.ConfirmableBottomSheet;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;
import ru.quavorio.sovalite.writebar.WritebarWrapper;

/**
 * Lint is suppressed because this fragment has non-default constructors.
 */
@SuppressLint("ValidFragment")
public class ChatFragment extends RecyclerLoaderFragment implements HideableNavigationFragment, LongPollService.LongPollListener, Constants, WritebarWrapper.WritebarListener {
    private static final SecureRandom random = new SecureRandom();
    static final Pattern TWOFA_PATTERN = Pattern.compile("\\d");

    private TextView pinName;
    private TextView pinText;
    private TextView pinDate;

    private TextView replyName;
    private TextView replyText;
    private RelativeLayout replyBar;

    /**
     * One list row. It is either a message, or a service row when isService is set. The service
     * fields are only meaningful for service rows. isFirst and isLast mark bubble-group edges and
     * are computed by update().
     */
    public static class MessageItem {
        boolean isService;
        ServiceType serviceType;
        long serviceTimestamp;
        String serviceText;

        public Message msg;

        public boolean isFirst;
        public boolean isLast;

        public List<View> fwdViews = new ArrayList<>();
        /**
         * Alpha of the selection overlay, from 0 to 1.
         */
        float selectionLevel = 0;
    }

    private int statusbar;

    BlurView pinnedMessage;

    private SimpleDraweeView avatar;

    private RecyclerTopBottomPaddingDecoration mPaddingDecoration;

    public RecyclableAttachmentViewsPool recyclableAttachmentViewsPool = new RecyclableAttachmentViewsPool();

    enum ServiceType {
        TIME, USER_INVITED, USER_RETURNED, USER_LEFT, USER_KICKED, CHAT_CREATED, MESSAGE_PINNED, CHAT_TITLE_UPDATE
    }

    FloatingActionButton fabDown;

    List<MessageItem> items = new ArrayList<>();
    List<UserProfile> users = new ArrayList<>();
    List<UserProfile> groups = new ArrayList<>();

    private WritebarWrapper writeBar;

    TextView subtitle;

    /**
     * Number of server messages already covered, used as the paging offset. Inserts and deletes
     * keep it aligned.
     */
    int offset = 0;

    Conversation conversation;
    private int peerId;
    private int unreadCount;

    boolean canLoadMoreUp = true;
    private boolean canLoadMoreDown = true;

    SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    /**
     * Ids of sent messages whose long-poll event should update an existing row rather than add a
     * new one.
     */
    List<Integer> pending = new ArrayList<>();
    private List<Attachment> currentAttachments = new ArrayList<>();

    Message replyMessage;

    private List<Integer> jumps = new ArrayList<>();

    private boolean fadeAnimationPending = false;
    private ValueAnimator fadeAnimator;
    private List<MessagesMarkAsRead> readPending = new ArrayList<>();
    private boolean readingNow = false;
    /**
     * Highest message id confirmed as read by this fragment. Auto-read only sends ids above it.
     */
    private int readLocal = 0;

    boolean hideFabPending = false;
    boolean showFabPending = false;
    boolean fabShown = false;

    @SuppressWarnings("unused")
    public ChatFragment() {
    }

    /**
     * The peer id also goes into the arguments. The conversation comes from the caller, so there
     * is nothing below the latest message to load. Channels hide read checks.
     */
    public ChatFragment(Conversation conversation) {
        this.conversation = conversation;
        this.peerId = conversation.peerId;
        Bundle args;
        if (getArguments() != null)
            args = getArguments();
        else
            args = new Bundle();
        args.putInt("peer_id", peerId);
        setArguments(args);
        canLoadMoreDown = false;
        unreadCount = conversation.unreadCount;
        if (conversation.isChannel)
            hideChecks = true;
    }

    boolean hideChecks;

    boolean favorites;

    /**
     * Favorites are one list with no history paging upward. Read checks do not apply.
     */
    public ChatFragment(boolean fav) {
        favorites = fav;
        canLoadMoreUp = false;
        hideChecks = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("favorites", favorites);
        if (conversation != null)
            outState.putInt("peer_id", conversation.peerId);
    }

    @Override
    public CharSequence getTitle() {
        // Users and groups show the profile name with the verified mark. Other conversations fall
        // back to their title, then to a placeholder string.
        if (conversation != null && (conversation.type.equals(ConversationType.GROUP) || conversation.type.equals(ConversationType.USER))) {
            UserProfile profile = getProfile(conversation.peerId);
            return DataSync.formatVerified(profile != null ? (profile.isGroup ? profile.name : profile.firstName + " " + profile.lastName) : conversation.title, profile != null && profile.verified, conversation.peerId);
        } else
            return favorites ? getResources().getString(R.string.favorites) : (conversation == null ? getResources().getString(R.string.loading) : (conversation.title != null ? conversation.title : getResources().getString(conversation.type.equals(ConversationType.GROUP) ? R.string.group : R.string.loading)));
    }

    final void updatePinned() {
        if (!favorites && conversation != null && conversation.pinnedMessage != null) {
            pinName.setText(getName(conversation.pinnedMessage.fromId));
            pinText.setText(conversation.pinnedMessage.text.isEmpty() ? getResources().getString(R.string.attachment) : conversation.pinnedMessage.getParsedText());
            // Message dates are in seconds, and Date expects milliseconds.
            pinDate.setText(dayFormat.format(new Date(conversation.pinnedMessage.date * 1000L)));
            pinnedMessage.setVisibility(View.VISIBLE);
        } else
            pinnedMessage.setVisibility(View.GONE);
        // Showing or hiding the pinned bar changes getToolbarHeight, so the top padding is
        // recomputed.
        consumeStatusBar(statusbar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears everything loaded, so the next load starts again from the newest page with the
     * spinner row.
     */
    @Override
    protected void onReload() {
        super.onReload();
        items.clear();
        users.clear();
        groups.clear();
        offset = 0;
        canLoadMoreUp = true;
    }

    @Override
    protected void onLoad() {
        setLoading(true);

        ApiCallback<MessagesGetHistory.Result> callback = new ApiCallback<MessagesGetHistory.Result>() {
            @Override
            public void onSuccess(MessagesGetHistory.Result result) {
                if (!favorites)
                    conversation = result.conversations.get(0);

                users.addAll(result.profiles);
                groups.addAll(result.groups);

                if (!favorites && (conversation.type.equals(ConversationType.USER) || conversation.type.equals(ConversationType.GROUP))) {
                    getHandler().post(() -> {
                        getToolbarTitle().setText(getTitle());
                        if (conversation.type.equals(ConversationType.USER))
                            subtitle.setText(getResources().getString(getProfile(conversation.peerId).isOnline ? R.string.online : R.string.offline));
                        else
                            subtitle.setText(R.string.group);
                    });
                }

                List<MessageItem> i = new ArrayList<>();

                for (Message message : result.items) {
                    MessageItem item = new MessageItem();
                    item.msg = message;
                    i.add(item);
                }

                // Loaded pages are older history and are prepended. The first fully visible
                // position is captured before the insert so the current view can be kept in place.
                int p = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int oldSize = items.size();

                items.addAll(0, i);

                Runnable update = () -> {
                    getHandler().post(() -> {
                        update();
                        recycler.getAdapter().notifyItemRangeInserted(favorites ? getTopOffset() + oldSize : getTopOffset(), result.items.size());
                        if (!favorites && offset == 0)
                            ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(i.size() + getTopOffset(), Integer.MAX_VALUE);
                        else if (offset != 0)
                            ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(p + (items.size() - oldSize) + 1 + getTopOffset(), getBlurView().getMeasuredHeight() + pinnedMessage.getMeasuredHeight());
                        updatePinned();
                        onLoaded();
                    });
                    // A short page means the top of the history has been reached. This removes the
                    // spinner row and stops further upward loads.
                    offset += 100;
                    if (i.size() < 100)
                        canLoadMoreUp = false;
                };

                // If the pinned message's sender is unknown, it is fetched before the UI update so
                // updatePinned can show its name. A positive fromId is a user. A negative one is a
                // group, looked up by its negated id.
                if (!favorites && conversation.pinnedMessage != null) {
                    if (getProfile(conversation.pinnedMessage.fromId) != null)
                        update.run();
                    else {
                        ((conversation.pinnedMessage.fromId > 0) ? new UsersGet(conversation.pinnedMessage.fromId) : new GroupsGetById(-conversation.pinnedMessage.fromId)).exec(new ApiCallback<List<UserProfile>>() {
                            @Override
                            public void onSuccess(List<UserProfile> profiles) {
                                ((conversation.pinnedMessage.fromId > 0) ? users : groups).addAll(profiles);
                                update.run();
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                                getHandler().post(ChatFragment.this::onError);
                            }
                        });
                    }
                } else
                    update.run();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(ChatFragment.this::onError);
            }
        };

        Runnable load = () -> {
            Runnable run = () -> {
                if (favorites)
                    new MessagesGetImportant(offset, 100).exec(callback);
                else
                    new MessagesGetHistory(offset, 100, conversation.peerId).exec(callback);
            };

            if (conversation != null || favorites)
                run.run();
            else {
                new MessagesGetConversationsById(peerId).exec(new ApiCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> conversations) {
                        conversation = conversations.get(0);
                        run.run();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        getHandler().post(ChatFragment.this::onError);
                    }
                });
            }
        };

        // When only peerId is known, the conversation is fetched first, because history requests
        // need conversation.peerId.
        if (conversation == null && peerId != 0) {
            new MessagesGetConversationsById(peerId).exec(new ApiCallback<List<Conversation>>() {
                @Override
                public void onSuccess(List<Conversation> conversations) {
                    conversation = conversations.get(0);
                    load.run();
                }

                @Override
                public void onFailed(Exception e) {
                    getHandler().post(ChatFragment.this::onError);
                }
            });
        } else
            load.run();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (writeBar != null)
            writeBar.dismissEmojis();
    }

    /**
     * Favorites and channels cannot be written to, so the write bar is hidden.
     */
    private boolean isWriteBarDisabled() {
        return favorites || (conversation != null && conversation.isChannel);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.attachShadow(recycler, shadow);

        subtitle = view.findViewById(R.id.toolbar_subtitle);
        avatar = view.findViewById(R.id.im_chat_avatar);

        view.findViewById(R.id.iv_back).setOnClickListener((v) -> getActivity().onBackPressed());

        fabDown = view.findViewById(R.id.fab);

        // With no write bar, the scroll button is anchored to the bottom of the parent instead of
        // above the bar.
        if (isWriteBarDisabled()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fabDown.getLayoutParams();
            params.removeRule(RelativeLayout.ABOVE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            view.findViewById(R.id.wb_input_shadow).setVisibility(View.GONE);
        }

        ViewUtils.attachShadowBottom(recycler, view.findViewById(R.id.wb_input_shadow));

        // jumps is a stack of message ids to return to, pushed when a reply quote is tapped. The
        // button returns to the most recent one. With no saved jumps it scrolls to the last row.
        fabDown.setOnClickListener((v) -> {
            if (jumps.isEmpty()) {
                recycler.scrollToPosition(items.size() - 1 + getTopOffset());
            } else {
                int mid = jumps.remove(jumps.size() - 1);
                Logger.d("sova", "jump mid " + mid);
                navigateToMessage(mid, -1);
            }
        });

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fabDown.getLayoutParams();
        fabDown.setLayoutParams(layoutParams);

        LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int pos = layoutManager.findLastVisibleItemPosition();
                // The button hides when the last visible row is within two rows of the end, and
                // shows otherwise. The pending flags stop a new animation from starting on every
                // scroll callback while one is still running.
                if (pos >= items.size() - 2 + getTopOffset() && !hideFabPending && fabShown) {
                    hideFabPending = true;
                    // Animating the end margin from 12dp to -42dp slides the button past the
                    // screen edge instead of fading it.
                    ValueAnimator va = ValueAnimator.ofInt(SVApp.dp(12), SVApp.dp(-42));
                    int mDuration = 150;
                    va.setDuration(mDuration);
                    va.addUpdateListener(animation -> {
                        Integer value = (Integer) animation.getAnimatedValue();
                        layoutParams.setMarginEnd(value);
                        fabDown.requestLayout();
                    });
                    va.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fabShown = false;
                            hideFabPending = false;
                        }
                    });
                    va.start();
                } else if (pos < items.size() - 2 + getTopOffset() && !showFabPending && !fabShown) {
                    showFabPending = true;
                    ValueAnimator va = ValueAnimator.ofInt(SVApp.dp(-42), SVApp.dp(12));
                    int mDuration = 150;
                    va.setDuration(mDuration);
                    va.addUpdateListener(animation -> {
                        Integer value = (Integer) animation.getAnimatedValue();
                        layoutParams.setMarginEnd(value);
                        fabDown.requestLayout();

                    });
                    va.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            fabShown = true;
                            showFabPending = false;
                        }
                    });
                    va.start();
                }
            }
        });

        writeBar = new WritebarWrapper(view.findViewById(R.id.writebar), this);
        writeBar.setVisibility(isWriteBarDisabled() ? View.GONE : View.VISIBLE);

        replyBar = view.findViewById(R.id.reply_bar);
        replyName = replyBar.findViewById(R.id.tv_reply_name);
        replyText = replyBar.findViewById(R.id.tv_reply_text);
        replyBar.findViewById(R.id.iv_pin_close).setOnClickListener(v -> {
            replyMessage = null;
            updateReply();
        });

        pinnedMessage = view.findViewById(R.id.pinned_msg);
        pinName = pinnedMessage.findViewById(R.id.tv_pin_name);
        pinText = pinnedMessage.findViewById(R.id.tv_pin_text);
        pinDate = pinnedMessage.findViewById(R.id.tv_pin_time);
        pinnedMessage.setupWith(recycler)
                .setBlurAlgorithm(new RenderScriptBlur(getActivity()))
                .setBlurRadius(getResources().getDimension(R.dimen.blur_radius))
                .setHasFixedTransformationMatrix(false);
        pinnedMessage.setOverlayColor(SVApp.getThemeColor(R.attr.bg_toolbar));

        pinnedMessage.setOnClickListener(v -> {
            if (conversation != null && conversation.pinnedMessage != null)
                navigateToMessage(conversation.pinnedMessage.id, -1);
        });
        replyBar.setOnClickListener(v -> {
            if (replyMessage != null)
                navigateToMessage(replyMessage.id, -1);
        });

        updatePinned();
        updateReply();
        bindAll();
    }

    private void bindAll() {
        if ((favorites || conversation != null) && getView() != null) {
            subtitle.setText(
                    (favorites) ? getResources().getString(R.string.saved_messages) :
                            (conversation.type.equals(ConversationType.CHAT) ? getResources().getString(R.string.members_count, String.valueOf(conversation.memberCount)) : getResources().getString(conversation.type.equals(ConversationType.GROUP) ? R.string.group : R.string.loading))
            );
            if (favorites)
                avatar.setVisibility(View.INVISIBLE);
            else
                avatar.setImageURI(conversation.photo200 == null ? (conversation.photo100 == null ? conversation.photo50 : conversation.photo100) : conversation.photo200);

            if (!favorites && (conversation.type.equals(ConversationType.USER) || conversation.type.equals(ConversationType.GROUP) || conversation.isChannel))
                avatar.setOnClickListener((v) -> {
                    ProfileFragment profile = new ProfileFragment();
                    Bundle args = new Bundle();
                    // A channel opens its owner's profile. Other conversations open the peer.
                    args.putInt("owner_id", !conversation.isChannel ? conversation.peerId : conversation.ownerId);
                    profile.setArguments(args);
                    ((ContainerActivity) getActivity()).navigate(profile);
                });
        }
    }

    /**
     * Only messages already present in items can be reached. An id that is not loaded does
     * nothing. point is the id to come back to via the scroll button, and -1 stores no return
     * point.
     */
    final void navigateToMessage(int mid, int point) {
        for (int i = 0; i < items.size(); i++) {
            MessageItem mi = items.get(i);
            if (mi.msg != null && mi.msg.id == mid) {
                if (recycler != null) {
                    ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(i + 1, getBlurView().getMeasuredHeight() + pinnedMessage.getMeasuredHeight());
                    if (point != -1)
                        jumps.add(point);
                }
                break;
            }
        }
    }

    final void updateReply() {
        if (replyMessage != null) {
            replyName.setText(getName(replyMessage.fromId));
            if (replyMessage.text.isEmpty()) {
                String at = getResources().getString(R.string.attachment);
                Spannable spannable = new SpannableString(at);
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, at.length(), 0);
                replyText.setText(spannable);
            } else {
                replyText.setText(replyMessage.getParsedText());
            }
            replyBar.setVisibility(View.VISIBLE);
        } else
            replyBar.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the derived rows and flags from scratch, so it is safe to call again after any
     * insert, delete or page load. Day separators are dropped and re-added, and the isFirst/isLast
     * bubble grouping is recomputed.
     */
    final void update() {
        for (Iterator<MessageItem> iterator = items.iterator(); iterator.hasNext(); ) {
            MessageItem mi = iterator.next();
            if (mi.isService && mi.serviceType.equals(ServiceType.TIME))
                iterator.remove();
        }
        int size = items.size();
        long lastTime = 0;
        // Message dates are UTC seconds. Adding the local zone offset before dividing by 86400
        // compares local calendar days. For example, with a +3h shift, 22:00 UTC and 23:00 UTC
        // fall on different local days.
        long shift = TimeUtils.getOffsetMillis() / 1000L;
        // lastTime starts at 0, so the first message normally gets a separator. After an insert at
        // i the current message moves to i+1. It is visited again there but matches lastTime, so
        // no second separator is added. size++ keeps the tail in range.
        for (int i = 0; i < size; i++) {
            MessageItem mi = items.get(i);
            // Rows that are already service rows, including action messages converted by an
            // earlier pass, do not advance lastTime.
            if (!mi.isService) {
                if ((mi.msg.date + shift) / 86400L != (lastTime + shift) / 86400L) {
                    MessageItem tm = new MessageItem();
                    tm.isService = true;
                    tm.serviceType = ServiceType.TIME;
                    tm.serviceTimestamp = mi.msg.date;
                    items.add(i, tm);
                    size++;
                }
                lastTime = mi.msg.date;
            }
        }

        int lastId = -1;

        for (int i = 0; i < items.size(); i++) {
            MessageItem item = items.get(i);

            // A service row ends the bubble group before it and starts a new group after it.
            // Resetting lastId makes the next message from the same sender open a fresh group.
            if (item.isService) {
                if (i != 0)
                    items.get(i - 1).isLast = true;
                if (items.size() >= i + 2)
                    items.get(i + 1).isFirst = true;
                lastId = -1;
                continue;
            }

            if (item.msg.action == null) {
                if (i != 0)
                    items.get(i - 1).isLast = (lastId != item.msg.fromId);
                item.isFirst = (lastId != item.msg.fromId);
                lastId = item.msg.fromId;
                if (i == items.size() - 1) {
                    item.isLast = true;
                }
            } else {
                // Known chat actions are turned into service rows in place, keeping their
                // timestamp. An unknown action stays a normal row but still breaks grouping, like
                // the known ones.
                switch (item.msg.action) {
                    case "chat_invite_user":
                        item.isService = true;
                        item.serviceType = (item.msg.actionMemberId == item.msg.fromId) ? ServiceType.USER_RETURNED : ServiceType.USER_INVITED;
                        // The invite or kick is shown as returned or left when the member acted on
                        // is the sender.
                        item.serviceText = (item.msg.actionMemberId == item.msg.fromId) ? getResources().getString(R.string.user_returned, getName(item.msg.fromId)) : getResources().getString(R.string.user_invited, getName(item.msg.fromId), getNameAcc(item.msg.actionMemberId));
                        item.serviceTimestamp = item.msg.date;
                        break;
                    case "chat_kick_user":
                        item.isService = true;
                        item.serviceType = (item.msg.actionMemberId == item.msg.fromId) ? ServiceType.USER_LEFT : ServiceType.USER_KICKED;
                        item.serviceText = (item.msg.actionMemberId == item.msg.fromId) ? getResources().getString(R.string.user_left, getName(item.msg.fromId)) : getResources().getString(R.string.user_kicked, getName(item.msg.fromId), getNameAcc(item.msg.actionMemberId));
                        item.serviceTimestamp = item.msg.date;
                        break;
                    case "chat_invite_user_by_link":
                        item.isService = true;
                        item.serviceType = ServiceType.USER_INVITED;
                        item.serviceText = getResources().getString(R.string.user_invited_by_link, getName(item.msg.fromId));
                        item.serviceTimestamp = item.msg.date;
                        break;
                    case "chat_create":
                        item.isService = true;
                        item.serviceType = ServiceType.CHAT_CREATED;
                        item.serviceText = getResources().getString(R.string.chat_created, getName(item.msg.fromId), item.msg.actionText);
                        item.serviceTimestamp = item.msg.date;
                        break;
                    case "chat_pin_message":
                        item.isService = true;
                        item.serviceType = ServiceType.MESSAGE_PINNED;
                        item.serviceText = getResources().getString(R.string.pinned_message, getName(item.msg.fromId));
                        item.serviceTimestamp = item.msg.date;
                        break;
                    case "chat_title_update":
                        item.isService = true;
                        item.serviceType = ServiceType.CHAT_TITLE_UPDATE;
                        item.serviceText = getResources().getString(R.string.chat_title_update, getName(item.msg.fromId), item.msg.actionText);
                        item.serviceTimestamp = item.msg.date;
                        break;
                }
                if (i != 0)
                    items.get(i - 1).isLast = true;
                if (items.size() >= i + 2)
                    items.get(i + 1).isFirst = true;
                lastId = -1;
            }
        }

        if (items.size() > 0)
            items.get(items.size() - 1).isLast = true;
    }

    /**
     * Group profiles are stored with positive ids, while peer and sender ids use negative ids for
     * groups. The lookup therefore negates the id when checking groups.
     */
    public UserProfile getProfile(int userId) {
        for (UserProfile profile : users) {
            if (profile.userId == userId)
                return profile;
        }

        for (UserProfile group : groups) {
            if (group.userId == -userId)
                return group;
        }
        return null;
    }

    /**
     * Returns "..." while the profile is not loaded yet.
     */
    final String getName(int userId) {
        for (UserProfile profile : users) {
            if (profile.userId == userId)
                return profile.firstName + " " + profile.lastName;
        }

        for (UserProfile group : groups) {
            if (group.userId == -userId)
                return group.name;
        }

        return "...";
    }

    /**
     * Same lookup as getName, but uses firstNameAcc and lastNameAcc for the member acted on in
     * invite and kick texts.
     */
    private String getNameAcc(int userId) {
        for (UserProfile profile : users) {
            if (profile.userId == userId)
                return profile.firstNameAcc + " " + profile.lastNameAcc;
        }

        for (UserProfile group : groups) {
            if (group.userId == -userId)
                return group.name;
        }

        return "...";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listening events
        SVApp.longPollListeners.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Not listening anymore
        SVApp.longPollListeners.remove(this);
    }

    /**
     * The toolbar height is the status bar plus the theme's actionBarSize. The padding decoration
     * is removed before the new one is added, so repeated calls do not stack padding.
     */
    @Override
    public void consumeStatusBar(int height) {
        statusbar = height;

        if (getView() != null) {
            View centered = getView().findViewById(R.id.centered_toolbar);
            int actionBarHeight = 0;
            TypedArray ta = SVApp.instance.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            actionBarHeight = ta.getDimensionPixelSize(0, actionBarHeight);
            ta.recycle();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) centered.findViewById(R.id.toolbar).getLayoutParams();
            params.height = height + actionBarHeight;

            params = (RelativeLayout.LayoutParams) centered.findViewById(R.id.chat_padder).getLayoutParams();
            params.height = height;

            setTopPadding(height + getToolbarHeight());
            recycler.getAdapter().notifyItemChanged(0);

            if (mPaddingDecoration != null && recycler != null)
                recycler.removeItemDecoration(mPaddingDecoration);

            mPaddingDecoration = new RecyclerTopBottomPaddingDecoration(getTopPadding(), getBottomPadding());

            if (recycler != null)
                recycler.addItemDecoration(mPaddingDecoration);
        }
    }

    @Override
    protected int getToolbarHeight() {
        // The pinned bar overlays the list, so its height counts toward the top padding.
        return super.getToolbarHeight() + (pinnedMessage != null ? pinnedMessage.getMeasuredHeight() : 0);
    }

    @Override
    public void consumeNavigationBar(int height) {
        if (writeBar != null)
            writeBar.setBottomPadding(height);
    }

    @Override
    protected View createInnerView() {
        super.createInnerView();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        recycler.setLayoutParams(params);
        recycler.setId(R.id.im_recycler);
        LinearLayoutManager layoutManager = new FastScrollLinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(true);
        recycler.setLayoutManager(layoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromLeft, int fromTop, int toLeft, int toTop) {
                return false;
            }

            @Override
            public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
                return false;
            }
        }); // prevents blinking

        if (conversation != null)
            readLocal = conversation.inRead;

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();

                // Loads more when the top row, which is the spinner, is fully visible and older
                // history remains. Loading is skipped while a load is running or before the first
                // load has finished.
                if (isLoaded() && !isLoading() && (((layoutManager.findFirstCompletelyVisibleItemPosition() == 0 && canLoadMoreUp) || (layoutManager.findLastCompletelyVisibleItemPosition() == items.size() && canLoadMoreDown)))) {
                    onLoad();
                }

                int lcvi = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lcvi != -1) {
                    // The last fully visible adapter position is converted to an items index by
                    // subtracting the spinner row.
                    MessageItem item = items.get(layoutManager.findLastCompletelyVisibleItemPosition() - getTopOffset());

                    // Auto-marking as read only happens for incoming unread messages past what was
                    // already marked. It is skipped in favorites and when DNR.isDNREnabled is true
                    // for this peer.
                    if (!favorites && !item.isService && item.msg.unread && !item.msg.isOut && readLocal < item.msg.id && !DNR.isDNREnabled(conversation.peerId))
                        read(item.msg.id);
                }
            }
        });

        consumeStatusBar(statusbar);

        return recycler;
    }

    /**
     * Calls are chained one at a time. On success, readLocal records the id that was just
     * confirmed, and the next queued request is sent with this same callback. id tracks which
     * request is currently in flight.
     */
    final void read(int lastId) {
        AtomicInteger id = new AtomicInteger(lastId);

        if (readingNow)
            readPending.add(new MessagesMarkAsRead(conversation.peerId, lastId));
        else
            new MessagesMarkAsRead(conversation.peerId, lastId).exec(new ApiCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    readLocal = id.get();
                    if (!readPending.isEmpty()) {
                        MessagesMarkAsRead nt = readPending.remove(0);
                        id.set(nt.getMesssageId());
                        nt.exec(this);
                    } else
                        readingNow = false;
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
    }

    @Override
    public void onNewMessage(Message message) {
        if (message.peerId != conversation.peerId)
            return;

        // A message whose id is in pending is already shown, either as a local echo or as a sent
        // message. Its content is refreshed in place and the pending mark is dropped, so no
        // duplicate row is inserted.
        if (pending.contains(message.id)) {
            for (MessageItem it : items) {
                if (!it.isService && it.msg.id == message.id) {
                    it.msg.text = message.text;
                    it.msg.attachments = message.attachments;
                    it.msg.fwdMessages = message.fwdMessages;
                    it.msg.pending = false;
                }
            }

            getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
            pending.remove((Integer) message.id);
            return;
        }

        Runnable insert = () -> {
            MessageItem item = new MessageItem();
            item.msg = message;

            items.add(item);
            // The history paging offset counts messages already loaded. A message arriving at the
            // bottom shifts server offsets by one, so offset moves with it.
            offset++;
            update();
            getHandler().post(() -> {
                recycler.getAdapter().notifyItemInserted(items.size() + getTopOffset());
                recycler.getAdapter().notifyDataSetChanged();

                // The list only follows the new message when the user is already within two rows
                // of the bottom.
                if (((LinearLayoutManager) recycler.getLayoutManager()).findLastCompletelyVisibleItemPosition() >= (items.size() - 2))
                    recycler.smoothScrollToPosition(items.size() + getTopOffset());
            });
        };

        // The sender must be known before the row is inserted, so names and avatars can be
        // resolved during binding. An unknown sender is fetched first. A sender id of 0 cannot be
        // looked up, so it throws.
        UserProfile profile = null;

        for (UserProfile p : users) {
            if (p.userId == message.fromId) {
                profile = p;
                break;
            }
        }

        for (UserProfile p : groups) {
            if (p.userId == -message.fromId) {
                profile = p;
                break;
            }
        }

        if (profile == null) {
            ApiRequest<List<UserProfile>> request;
            if (message.fromId > 0)
                request = new UsersGet(message.fromId, "screen_name,photo_200,photo_100,verified");
            else if (message.fromId < 0)
                request = new GroupsGetById(-message.fromId, "screen_name,photo_200,photo_100,verified");
            else
                throw new RuntimeException("FromId = 0 on message " + message.id);
            request.exec(new ApiCallback<List<UserProfile>>() {
                @Override
                public void onSuccess(List<UserProfile> result) {
                    if (message.fromId > 0)
                        users.add(result.get(0));
                    else
                        groups.add(result.get(0));
                    insert.run();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        } else
            insert.run();
    }

    @Override
    public void onUserOnline(int userId) {
        if (!favorites && conversation.peerId == userId) {
            getProfile(conversation.peerId).isOnline = true;
            getHandler().post(() -> subtitle.setText(R.string.online));
        }
    }

    @Override
    public void onUserOffline(int userId) {
        if (!favorites && conversation.peerId == userId) {
            getProfile(conversation.peerId).isOnline = false;
            getHandler().post(() -> subtitle.setText(R.string.offline));
        }
    }

    /**
     * Removes every row with this id. The paging offset moves back once for each removed row.
     */
    final void onMessageDeletedInternal(int mid) {
        Logger.d("sova", "DELETING FUCKING MESSAGE \u2116" + mid);

        try {
            for (Iterator<MessageItem> iterator = items.iterator(); iterator.hasNext(); ) {
                MessageItem item = iterator.next();
                if (item.msg == null)
                    continue;
                if (item.msg.id == mid) {
                    iterator.remove();
                    offset--;
                }
            }
        } catch (ConcurrentModificationException e) {
        }

        getHandler().post(() -> {
            update();

            // A reply draft that points to the deleted message is dropped.
            if (replyMessage != null && replyMessage.id == mid) {
                replyMessage = null;
                updateReply();
            }

            recycler.getAdapter().notifyDataSetChanged();
        });
    }

    @Override
    public void onMessageDeleted(int mid) {
        onMessageDeletedInternal(mid);
    }

    @Override
    public void onMessageFlagsChanged(int mid, int mask) {
        for (MessageItem it : items) {
            if (!it.isService && it.msg.id == mid)
                it.msg.unread = (mask & 1) > 0;
        }

        updateItemsAsync();
    }

    private void updateItemsAsync() {
        getHandler().post(() -> {
            if (recycler != null)
                recycler.getAdapter().notifyDataSetChanged();
        });
    }

    @Override
    public void onMessageReadIn(int peerId, int localId) {
        for (MessageItem it : items) {
            if (!it.isService && !it.msg.isOut && it.msg.id <= localId)
                it.msg.unread = false;
        }

        // Every incoming message at or below localId is now read. unreadCount is reduced by the
        // distance between the old and new read marks. For example, inRead 40 and localId 45
        // subtract 5.
        int prev = conversation.inRead;
        conversation.inRead = localId;
        unreadCount -= localId - prev;

        updateItemsAsync();
    }

    @Override
    public void onMessageReadOut(int peerId, int localId) {
        for (MessageItem it : items) {
            if (!it.isService && it.msg.isOut && it.msg.id <= localId)
                it.msg.unread = false;
        }

        updateItemsAsync();
    }

    /**
     * Recurses through the whole view tree. Views with the excluded ids are skipped, but their
     * children are still visited.
     */
    final void setListener(View v, View.OnClickListener listener) {
        if (v.getId() != R.id.im_avatar && v.getId() != R.id.msg_reply)
            if (v.getId() != R.id.tv_reply_name && v.getId() != R.id.tv_reply_text && v.getId() != R.id.reply_line)
                v.setOnClickListener(listener);

        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                setListener(((ViewGroup) v).getChildAt(i), listener);
    }

    /**
     * Adapter position 0 is a spinner row while more history can be loaded, so every adapter
     * position equals the items index plus this value. For example, with canLoadMoreUp true,
     * items[0] is at position 1. When the last page arrives, canLoadMoreUp turns false, the
     * spinner row disappears and every position shifts down by one.
     */
    final int getTopOffset() {
        return canLoadMoreUp ? 1 : 0;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<MessageViewHolder>() {
            @NonNull
            @Override
            public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View types are 0 for incoming, 1 for outgoing, 2 for service rows and 3 for the
                // loading spinner row.
                return new MessageViewHolder(parent, viewType == 0, viewType == 2, viewType == 3);
            }

            @Override
            public void onBindViewHolder(@NonNull final MessageViewHolder holder, int position) {
                // The spinner row has nothing to bind.
                if (position == 0 && canLoadMoreUp)
                    return;

                final MessageItem item = items.get(position - getTopOffset());
                if (item.isService) {
                    switch (item.serviceType) {
                        case TIME:
                            holder.time.setVisibility(View.GONE);
                            holder.text.setText(dayFormat.format(new Date(item.serviceTimestamp * 1000L)));
                            break;
                        default:
                            holder.time.setVisibility(View.VISIBLE);
                            holder.time.setText(df.format(new Date(item.serviceTimestamp * 1000L)));
                            holder.text.setText(item.serviceText);
                            break;
                    }
                } else {
                    holder.selectionOverlay.setAlpha(item.selectionLevel);
                    final Message msg = item.msg;
                    if (!msg.isOut) {
                        if (favorites || conversation.type.equals(ConversationType.CHAT)) {
                            holder.avatarTab.setVisibility(View.VISIBLE);
                            // In group chats and favorites, the sender name goes on the first
                            // bubble of a group and the avatar on the last.
                            if (item.isFirst) {
                                holder.name.setVisibility(View.VISIBLE);
                                holder.name.setText(getName(msg.fromId));
                                holder.avatar.setVisibility(View.GONE);
                            } else {
                                holder.avatar.setVisibility(View.GONE);
                                holder.name.setVisibility(View.GONE);
                            }
                            if (item.isLast) {
                                holder.avatar.setOnClickListener((v) -> {
                                    ProfileFragment profile1 = new ProfileFragment();
                                    Bundle args1 = new Bundle();
                                    args1.putInt("owner_id", msg.fromId);
                                    profile1.setArguments(args1);
                                    ((ContainerActivity) getActivity()).navigate(profile1);
                                });
                                // getProfile can return null for a sender whose profile has not
                                // been loaded.
                                holder.avatar.setImageURI(getProfile(msg.fromId).photo100);
                                holder.avatar.setVisibility(View.VISIBLE);
                            } else
                                holder.avatar.setVisibility(View.GONE);
                        } else {
                            holder.name.setVisibility(View.GONE);
                            holder.avatar.setVisibility(View.GONE);
                            holder.avatarTab.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.inner.getLayoutParams();
                            layoutParams.setMarginStart(SVApp.dp(8));
                        }
                    }
                    holder.text.setText(msg.getParsedText());
                    Linkify.addLinks(holder.text, Linkify.WEB_URLS);

                    boolean notInline = true;

                    // A message whose single attachment is a sticker or graffiti is drawn without
                    // a bubble, unless it quotes a reply.
                    if (msg.attachments != null && msg.attachments.size() == 1) {
                        Attachment a = msg.attachments.get(0);
                        notInline = !(a instanceof StickerAttachment || a instanceof GraffitiAttachment);
                    }


                    if (msg.replyMessage == null && !notInline) {
                        holder.inner.setBackground(null);
                    } else {
                        Drawable bg = DrawableUtils.generateMessageDrawable(msg.isOut, item.isFirst, item.isLast, SVApp.getThemeColor(msg.isOut ? R.attr.imOutBg : R.attr.imInBg));
                        holder.inner.setBackground(bg);
                    }
                    // The last row gets a larger bottom margin. Top spacing is tighter inside a
                    // bubble group than at its start.
                    holder.itemView.setPadding(SVApp.dp(2), SVApp.instance.getResources().getDimensionPixelSize(item.isFirst ? R.dimen.message_margin_default : R.dimen.message_margin_groupped), SVApp.dp(2), position == items.size() - 1 + getTopOffset() ? getResources().getDimensionPixelSize(R.dimen.message_margin_bottom) : SVApp.dp(2));

                    String timeText = df.format(new Date(msg.date * 1000L));

                    // Outgoing and incoming rows show a check or double check for unread or read,
                    // unless checks are hidden. Pending messages show a clock instead.
                    List<Integer> icons = new ArrayList<>();
                    if (!hideChecks && !msg.pending)
                        icons.add(msg.unread ? R.drawable.check : R.drawable.check_all);
                    if (msg.pending)
                        icons.add(R.drawable.clock_outline);
                    // Each "d" is a placeholder character that an ImageSpan replaces with an icon.
                    String iconsTemplate = "";
                    for (int i = 0; i < icons.size(); i++)
                        iconsTemplate += "d";

                    if (hideChecks && !msg.pending)
                        holder.time.setText(timeText);
                    else {
                        // Icons sit before the time on outgoing rows and after it on incoming
                        // rows. For example, with one icon, an outgoing row becomes "d 12:34" with
                        // the span on [0,1). An incoming row becomes "12:34 d" with the span on
                        // [len-1,len).
                        SpannableString timeIcons = new SpannableString((msg.isOut ? iconsTemplate + " " : "") + timeText + (msg.isOut ? "" : " " + iconsTemplate));

                        for (int i = 0; i < icons.size(); i++) {
                            boolean out = msg.isOut;
                            Drawable icon = ContextCompat.getDrawable(SVApp.instance, icons.get(i));
                            final int checkSize = SVApp.dp(14);
                            icon.setBounds(0, 0, checkSize, checkSize);
                            icon.setColorFilter(ContextCompat.getColor(SVApp.instance, R.color.im_time), PorterDuff.Mode.SRC_IN);
                            timeIcons.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), out ? i : timeIcons.length() - i - 1, out ? i + 1 : timeIcons.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        holder.time.setText(timeIcons);
                    }

                    if (msg.replyMessage != null) {
                        Message reply = msg.replyMessage;

                        holder.replyName.setText(getName(reply.fromId));
                        if (reply.text.isEmpty()) {
                            String at = getResources().getString(R.string.attachment);
                            Spannable spannable = new SpannableString(at);
                            spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, at.length(), 0);
                            holder.replyText.setText(spannable);
                        } else {
                            holder.replyText.setText(reply.getParsedText());
                        }
                        holder.reply.setOnClickListener((v) -> navigateToMessage(msg.replyMessage.id, msg.id));
                        holder.reply.setVisibility(View.VISIBLE);
                    } else {
                        holder.reply.setVisibility(View.GONE);
                    }

                    // Child views consume clicks, so the menu listener is set on every descendant
                    // of the row. The avatar and reply views keep their own handlers.
                    setListener(holder.itemView, v -> {
                        MenuBottomSheet msp = new MenuBottomSheet(getActivity(), R.menu.message_menu);

                        // Only the action opposite to the current importance is offered.
                        msp.getMenu().removeItem(msg.isImportant ? R.id.favorite : R.id.unfavorite);

                        if (favorites) {
                            msp.getMenu().removeItem(R.id.reply);
                            msp.getMenu().removeItem(R.id.delete);
                            msp.getMenu().removeItem(R.id.read_until_current);
                        } else if (conversation.isChannel)
                            msp.getMenu().removeItem(R.id.reply);

                        // The code-copy entry is offered only for messages from sender id 100 that
                        // contain at least one digit.
                        if (msg.fromId != 100 || !TWOFA_PATTERN.matcher(msg.text).find())
                            msp.getMenu().removeItem(R.id.copy_2fa);
                        // Manual mark-as-read is offered only where scrolling does not already
                        // mark messages read: in favorites, or when DNR.isDNREnabled is true. It
                        // also needs an incoming unread message.
                        if (!(favorites || DNR.isDNREnabled(conversation.peerId)) || !msg.unread || msg.isOut)
                            msp.getMenu().removeItem(R.id.read_until_current);
                        if (favorites || !conversation.canChangePin)
                            msp.getMenu().removeItem(R.id.pin_message);

                        msp.setMenuListener(mi -> {
                            switch (mi.getItemId()) {
                                case R.id.copy:
                                    TextUtils.copyTextToClipboard(msg.getParsedText().toString());
                                    return true;
                                case R.id.copy_2fa:
                                    TextUtils.copyTextToClipboard(getCodeFrom2FAMsg(msg.getParsedText().toString()));
                                    return true;
                                case R.id.read_until_current:
                                    read(msg.id);
                                    return true;
                                case R.id.reply:
                                    replyMessage = msg;
                                    updateReply();
                                    return true;
                                case R.id.delete:
                                    DeleteMessageBottomSheet dbs = new DeleteMessageBottomSheet(msg);
                                    dbs.show(getFragmentManager(), dbs.getTag());
                                    return true;
                                case R.id.favorite:
                                    new MessagesMarkAsImportant(true, msg.id).exec(new ApiCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void v) {
                                            msg.isImportant = true;
                                            getHandler().post(() -> Toast.makeText(getActivity(), R.string.marked_as_favorite, Toast.LENGTH_SHORT).show());
                                        }

                                        @Override
                                        public void onFailed(Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    return true;
                                case R.id.unfavorite:
                                    new MessagesMarkAsImportant(false, msg.id).exec(new ApiCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void v) {
                                            msg.isImportant = false;
                                            getHandler().post(() -> Toast.makeText(getActivity(), R.string.marked_as_not_favorite, Toast.LENGTH_SHORT).show());
                                            // In favorites, a message that is no longer important
                                            // leaves the list.
                                            if (favorites) {
                                                items.remove(item);
                                                update();
                                                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                                            }
                                        }

                                        @Override
                                        public void onFailed(Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                    return true;
                                case R.id.pin_message:
                                    ConfirmableBottomSheet cbs = new ConfirmableBottomSheet(getResources().getString(R.string.pin_message));
                                    cbs.setPositiveListener(() -> new MessagesPinMessage(conversation.peerId, msg.id).exec(new ApiCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            conversation.pinnedMessage = msg;
                                            getHandler().post(ChatFragment.this::updatePinned);
                                        }

                                        @Override
                                        public void onFailed(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }));
                                    cbs.show(getFragmentManager());
                                    return true;
                            }
                            return false;
                        });
                        msp.show(getFragmentManager(), msp.getTag());
                    });

                    boolean hasAttaches = ChatUtils.bindAttachments(ChatFragment.this, item, item, msg.attachments, holder.attaches, holder.text);
                    holder.text.setVisibility(hasAttaches && msg.text.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public int getItemCount() {
                return items.size() + getTopOffset();
            }

            @Override
            public int getItemViewType(int position) {
                if (position == 0 && canLoadMoreUp)
                    return 3;
                MessageItem item = items.get(position - getTopOffset());

                return item.isService ? 2 : (item.msg.isOut ? 1 : 0);
            }

            @Override
            public void onViewRecycled(@NonNull MessageViewHolder holder) {
                super.onViewRecycled(holder);
                // Attachment views return to the shared pool so other rows can reuse them.
                if (holder.attaches != null)
                    recyclableAttachmentViewsPool.recycleAll(holder.attaches);
            }
        };
    }

    /**
     * Shows the message immediately as a pending local echo, then sends it. Forwards and pending
     * uploads are taken out of the caller's attaches list. The send waits until every pending
     * upload has produced a real attachment.
     */
    @Override
    public void send(final String text, final List<Attachment> attaches) {
        final int rand_id = random.nextInt();

        List<Message> fwds = new ArrayList<>();

        List<PendingAttachment> pa = new ArrayList<>();

        // The iterator is used so items can be removed from the caller's list while it is walked.
        for (Iterator<Attachment> iterator = attaches.iterator(); iterator.hasNext(); ) {
            Attachment attach = iterator.next();
            if (attach instanceof FwdAttachment) {
                fwds.add(((FwdAttachment) attach).m);
                iterator.remove();
            } else if (attach instanceof PendingAttachment) {
                pa.add((PendingAttachment) attach);
                iterator.remove();
            }
        }

        Message msg = new Message();
        msg.peerId = conversation.peerId;
        msg.text = text;
        // The temporary id is zero or negative, so it cannot match a server id that appears in the
        // list. It is replaced by the server id on success.
        msg.id = -random.nextInt(Integer.MAX_VALUE);
        msg.unread = true;
        msg.fromId = AccountsManager.getCurrent().id;
        msg.randId = rand_id;
        msg.isOut = true;
        msg.date = (int) (System.currentTimeMillis() / 1000L);
        msg.replyMessage = replyMessage;
        msg.attachments = attaches;
        msg.setFwdMessages(fwds);
        msg.pending = true;
        // This must run before pending.add. Otherwise onNewMessage would treat the echo as a known
        // pending message and try to update it instead of inserting it.
        onNewMessage(msg);
        pending.add(msg.id);

        Runnable send = () -> {
            MessagesSend send1;
            // replyMessage is read when the send actually runs, which can be after the uploads
            // finish. It is cleared right after.
            send1 = new MessagesSend(conversation.peerId, text, attaches, fwds, replyMessage == null ? 0 : replyMessage.id, rand_id);
            send1.exec(new ApiCallback<Integer>() {

                @Override
                public void onSuccess(Integer result) {
                    pending.remove((Integer) msg.id); // a simple cast to Integer
                    getHandler().post(() -> {
                        // The long poll can deliver the sent message before or after this
                        // response. If it has not arrived yet, the server id is recorded so the
                        // later event updates the row in place. If it already arrived, that
                        // duplicate row is removed and the echo takes over the id.
                        if (getItem(result) == null)
                            pending.add(result);
                        else
                            onMessageDeletedInternal(result);
                        msg.id = result;
                        msg.pending = false;
                        update();
                        recycler.getAdapter().notifyDataSetChanged();
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });

            attaches.clear();
            replyMessage = null;
            updateReply();
        };

        if (pa.isEmpty())
            send.run();
        else {
            Logger.d("sova", "Let's upload some pending attachments!");

            new Thread() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < pa.size(); i++) {
                            PendingAttachment pr = pa.get(i);
                            if (pr instanceof PendingPhotoAttachment)
                                ((PendingPhotoAttachment) pr).peerId = conversation.peerId;
                            AtomicBoolean mWaiting = new AtomicBoolean(false);
                            Uploader.upload(pr, new Uploader.UploadListener<Attachment>() {
                                @Override
                                public void onProgress(int progress) {
                                    Logger.d("sova", "Upload progress: " + progress);
                                }

                                @Override
                                public void onUploaded(Attachment result) {
                                    // attaches is the same list object as msg.attachments, so
                                    // uploaded attachments are added to the echoed message too.
                                    attaches.add(result);
                                    mWaiting.set(true);
                                }

                                @Override
                                public void onError(Exception e) {
                                    e.printStackTrace();
                                }
                            }); // upload is called from a non-main thread here
                            // Blocks this worker thread, polling every 100 ms, until the current
                            // upload reports a result. Uploads therefore run one at a time, in
                            // order.
                            while (!mWaiting.get())
                                sleep(100);
                        }

                        pa.clear();
                        send.run();
                        join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    final MessageItem getItem(int mid) {
        for (MessageItem it : items) {
            if (!it.isService && it.msg.id == mid)
                return it;
        }

        return null;
    }

    /**
     * Concatenates every digit in the text. For example, "Code: 12-34" becomes "1234".
     */
    final String getCodeFrom2FAMsg(String text) {
        Matcher matcher = TWOFA_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            result.append(matcher.group());
        }

        return result.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (writeBar != null)
            writeBar.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        RelativeLayout inner;
        SimpleDraweeView avatar;

        TextView text;
        TextView time;

        View avatarTab;

        RelativeLayout reply;
        TextView replyName;
        TextView replyText;

        LinearLayout attaches;
        FrameLayout selectionOverlay;

        @SuppressLint("ClickableViewAccessibility")
        MessageViewHolder(@NonNull ViewGroup parent, boolean out, boolean service, boolean loading) {
            // The loading row is a bare ProgressBar, so all other fields stay null for it.
            super(loading ? new ProgressBar(parent.getContext()) : LayoutInflater.from(parent.getContext()).inflate(service ? R.layout.message_service : (out ? R.layout.message_in : R.layout.message_out), parent, false));

            if (!loading) {
                name = itemView.findViewById(R.id.im_name);
                text = itemView.findViewById(R.id.im_text);
                time = itemView.findViewById(R.id.im_time);
                inner = itemView.findViewById(R.id.msg_inner);
                avatar = itemView.findViewById(R.id.im_avatar);
                avatarTab = itemView.findViewById(R.id.avatar_tab);

                reply = itemView.findViewById(R.id.msg_reply);
                replyName = itemView.findViewById(R.id.tv_reply_name);
                replyText = itemView.findViewById(R.id.tv_reply_text);

                attaches = itemView.findViewById(R.id.attaches);

                selectionOverlay = itemView.findViewById(R.id.im_selection_overlay);

                // Layouts use different ids for the text view, so the other ids are tried when
                // im_text is missing.
                if (text == null)
                    text = itemView.findViewById(service ? R.id.im_service_text : R.id.im_text_out);
            } else {
                ProgressBar pb = (ProgressBar) itemView;
                pb.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SVApp.dp(32)));
            }
        }
    }

    @Override
    public int getBaseToolbarFragmentLayout() {
        return R.layout.chat_fragment;
    }

    @Override
    protected boolean isScrollToTopEnabled() {
        return false;
    }

    @Override
    protected boolean reverseRecycler() {
        return true;
    }

    @Override
    public boolean shouldHideNavigation() {
        return true;
    }
}
