/*
 * Shows the current account's conversation list: pinned conversations come first, then a spacer
 * row, then the rest, loaded from the API in pages of 100 as the user scrolls. onLoad fetches the
 * pinned set on the first page and then runs the shared paging request. That request strips pinned
 * peers out of each page and posts the list changes and adapter refresh to the fragment's handler.
 * Long-poll callbacks update the cached last messages and unread counts and re-sort the list. A
 * long press opens a menu that pins or unpins the conversation on the server, or edits the DNR
 * lists kept in Prefs. Changing the account clears every list and paging field through reload.
 */
package ru.quavorio.sovalite.im.fragments;

import android.content.res.TypedArray;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.general.UsersGet;
import ru.quavorio.sovalite.core.api.groups.GroupsGetById;
import ru.quavorio.sovalite.core.auth.Account;
import ru.quavorio.sovalite.core.auth.AccountChangeListener;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.im.ConversationType;
import ru.quavorio.sovalite.im.DNR;
import ru.quavorio.sovalite.im.LongPollService;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetConversations;
import ru.quavorio.sovalite.im.api.extended.MessagesGetPinnedConversations;
import ru.quavorio.sovalite.im.api.extended.MessagesSetPinnedConversations;
import ru.quavorio.sovalite.recycler.PaddingViewHolder;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.DrawableUtils;
import ru.quavorio.sovalite.utils.TextUtils;
import ru.quavorio.sovalite.utils.ViewUtils;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

public class DialogsFragment extends RecyclerLoaderFragment implements LongPollService.LongPollListener, AccountChangeListener,
        SLRootFragment {
    /**
     * Unpinned conversations, in the order the adapter shows them after the pinned block and the
     * spacer row.
     */
    List<Conversation> conversations = new ArrayList<>();

    /**
     * Pinned conversations from the server's pinned request; a non-empty list switches the adapter
     * into the layout with a spacer row.
     */
    List<Conversation> pinned = new ArrayList<>();
    /**
     * Peer ids sent back to the server when pinning or unpinning; the long-press menu also reads
     * it to decide whether to offer pin or unpin.
     */
    List<Integer> pinnedIds = new ArrayList<>();
    /**
     * Offset of the next page request; onLoad uses zero to also load the pinned set, and each
     * successful page adds 100.
     */
    int offset = 0;
    /**
     * Cleared when a page comes back empty, which stops the scroll listener from asking for more.
     */
    boolean canLoadMore = true;
    /**
     * Sender and peer profiles returned with each page or fetched on demand; users are matched by
     * positive id.
     */
    List<UserProfile> userProfiles = new ArrayList<>();
    /**
     * Group profiles, stored under their positive id and matched against negated peer or sender
     * ids.
     */
    List<UserProfile> groupProfiles = new ArrayList<>();
    /**
     * Formats a last-message time as hours and minutes only, in the device locale.
     */
    SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private Account acc;

    /**
     * Compares by reference, so passing the same Account object again skips the reload.
     */
    @Override
    public void onAccountChanged(Account oldAccount, Account acc) {
        if (this.acc == acc)
            return;
        this.acc = acc;
        reload();
    }

    /**
     * Starts the long-poll service only if it is not running, the device is online, the fragment
     * is attached, and the app is not in the background.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();
        // Start LongPoll service if it's stopped
        if (!LongPollService.isRunning() && LongPollService.isOnline() &&
                getActivity() != null && !LongPollService.isApplicationSentToBackground(getActivity())) {
            LongPollService.start();
        }
    }

    /**
     * Resets paging so the next onLoad starts again at offset zero and fetches the pinned set. The
     * adapter is notified only once the recycler exists, because this can run before the view is
     * created.
     */
    @Override
    protected void onReload() {
        conversations.clear();
        pinned.clear();
        pinnedIds.clear();
        offset = 0;
        canLoadMore = true;
        groupProfiles.clear();
        userProfiles.clear();
        if (recycler != null)
            recycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Registers for long-poll and account events for the fragment's whole lifetime; onDestroy
     * removes both registrations.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding fragment to the list of LongPoll listeners
        SVApp.longPollListeners.add(this);
        AccountsManager.registerListener(this);
    }

    /**
     * Undoes both registrations from onCreate so the static listener lists stop holding this
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing fragment from the list of LongPoll listeners
        SVApp.longPollListeners.remove(this);
        AccountsManager.unregisterListener(this);
    }

    /**
     * On the first page the pinned request must finish before the paging request runs, because
     * that request filters pinned peers out using the pinned list. If the pinned request fails,
     * the page is never requested and the error is shown.
     */
    @Override
    protected void onLoad() {
        setLoading(true);
        // On the first page pinned dialogs are loaded as well
        if (offset == 0)
            new MessagesGetPinnedConversations().exec(new ApiCallback<MessagesGetPinnedConversations.Result>() {
                @Override
                public void onSuccess(MessagesGetPinnedConversations.Result data) {
                    pinned = data.pinnedConversations;
                    pinnedIds = data.peerIds;
                    runnable.run();
                }

                @Override
                public void onFailed(Exception e) {
                    getHandler().post(() -> onError());
                }
            });
        else
            runnable.run();
    }

    /**
     * Requests one page of 100 conversations starting at offset. Page conversations whose peer is
     * already pinned are removed, but their last message is first copied onto the pinned entry so
     * the pinned rows show current text. Example: with pinned peer 42, a page holding peers 42, 7
     * and 9 adds only 7 and 9 to conversations, and pinned 42 gets the page's last message. An
     * empty page sets canLoadMore to false.
     */
    Runnable runnable = () -> new MessagesGetConversations(offset, 100).exec(new ApiCallback<MessagesGetConversations.Result>() {
        @Override
        public void onSuccess(MessagesGetConversations.Result data) {
            List<Conversation> convs = data.conversations;
            Iterator<Conversation> iterator = convs.iterator();
            // Drop pinned dialogs from the list, updating their last message
            while (iterator.hasNext()) {
                Conversation conversation = iterator.next();
                boolean isPinned = false;
                // Linear scan over pinned for each page item, so the work grows with page size
                // times pinned count.
                for (Conversation pinnedConversation : pinned) {
                    if (pinnedConversation.peerId == conversation.peerId) {
                        isPinned = true;
                        pinnedConversation.lastMessage = conversation.lastMessage;
                        break;
                    }
                }
                if (isPinned)
                    iterator.remove();
            }
            // The lists and the adapter are changed only through the handler, never directly from
            // the API callback.
            getHandler().post(() -> {
                conversations.addAll(convs);
                userProfiles.addAll(data.profiles);
                groupProfiles.addAll(data.groups);
                recycler.getAdapter().notifyDataSetChanged();
                onLoaded();
            });
            // Advances by the requested page size, not by the number kept after filtering, so the
            // server offset stays aligned even when pinned items were removed.
            offset += 100;
            if (convs.isEmpty())
                canLoadMore = false;
            setLoading(false);
        }

        @Override
        public void onFailed(Exception e) {
            getHandler().post(() -> {
                onError();
            });
        }
    });

    /**
     * Tells the adapter whether the pinned block and its spacer row exist.
     */
    final boolean hasPinned() {
        return !pinned.isEmpty();
    }

    /**
     * Appends one placeholder character per drawable after a space and covers each placeholder
     * with an ImageSpan. Example: title "Ann" with two drawables becomes "Ann dd"; offset is 4, so
     * the spans cover ranges 4 to 5 and 5 to 6. With no drawables the title is returned unchanged.
     */
    final Spannable createSpannable(String title, List<Drawable> graphics) {
        if (graphics.isEmpty())
            return new SpannableString(title);
        String t = title + " ";
        int offset = t.length();
        for (Drawable ignored : graphics)
            t += "d";
        SpannableString s = new SpannableString(t);
        // Icons are 14dp in dialog style 1 and 18dp otherwise, so they match that style's title
        // size.
        int size = SVApp.dp(Prefs.getDialogStyle() == 1 ? 14 : 18);
        for (int i = 0; i < graphics.size(); i++) {
            Drawable d = graphics.get(i);
            d.setBounds(0, 0, size, size);
            //noinspection ConstantConditions
            if (d.getColorFilter() == null)
                d.setColorFilter(SVApp.getThemeColor(Prefs.getDialogStyle() == 0 ?
                        R.attr.imDialogTitle : R.attr.colorAccent), PorterDuff.Mode.SRC_IN);
            ImageSpan imageSpan = new ImageSpan(d);
            s.setSpan(imageSpan, offset + i, offset + i + 1, 0);
        }
        return s;
    }

    /**
     * Turns off change animations so that rebinding rows after notifyDataSetChanged does not
     * cross-fade each row.
     */
    @Override
    protected View createInnerView() {
        super.createInnerView();
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Casting to LinearLayoutManager relies on the base class creating the recycler
                // with that layout manager.
                LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) recycler.getLayoutManager());
                // Requests the next page only when idle, the list is non-empty, paging has not
                // ended, and the last row of the adapter is fully visible.
                if (!isLoading() && linearLayoutManager.findLastCompletelyVisibleItemPosition() == recycler.getAdapter().getItemCount() - 1 &&
                        !conversations.isEmpty() && canLoadMore)
                    onLoad();
            }
        });
        return recycler;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Positions with pinned present: 0 to pinned.size()-1 are pinned, pinned.size() is the
        // spacer, and later positions map to conversations at position minus pinned.size() minus
        // 1. Example: 2 pinned and 5 others give 8 items; position 2 is the spacer and position 3
        // shows conversations.get(0).
        return new RecyclerView.Adapter() {
            @Override
            @NonNull
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View type 1 is the spacer row and gets a 16dp padding holder; every other type
                // is a conversation row.
                return viewType == 1 ? new PaddingViewHolder(SVApp.dp(16)) : new DialogHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder p, int position) {
                // The local pinned flag shadows the pinned field, so the field is reached as
                // DialogsFragment.this.pinned.
                Conversation conversation;
                DialogHolder holder;
                boolean pinned;
                if (!hasPinned()) {
                    holder = ((DialogHolder) p);
                    conversation = conversations.get(position);
                    pinned = false;
                } else if (position < DialogsFragment.this.pinned.size()) {
                    holder = ((DialogHolder) p);
                    conversation = DialogsFragment.this.pinned.get(position);
                    pinned = true;
                } else if (position == DialogsFragment.this.pinned.size())
                    return;
                else {
                    holder = ((DialogHolder) p);
                    conversation = conversations.get(position - DialogsFragment.this.pinned.size() - 1);
                    pinned = false;
                }
                List<Drawable> drawables = new ArrayList<>();
                // Pinned rows get the pin icon first, so it appears before the verification and
                // DNR icons in the title.
                if (pinned)
                    drawables.add(getActivity().getDrawable(R.drawable.pin_orig));

                // Looks up the peer's profile to pass its verified flag on. Groups are stored by
                // positive id, so the negated peer id is used; a match in groupProfiles replaces
                // one found in userProfiles.
                if (conversation.type.equals(ConversationType.USER) || conversation.type.equals(ConversationType.GROUP)) {
                    UserProfile profile = null;
                    for (UserProfile u : userProfiles) {
                        if (u.userId == conversation.peerId) {
                            profile = u;
                            break;
                        }
                    }
                    for (UserProfile u : groupProfiles) {
                        if (u.userId == (-conversation.peerId)) {
                            profile = u;
                            break;
                        }
                    }
                    // DataSync receives a positive id for groups and the raw peer id for users,
                    // and adds its icons to the same list.
                    DataSync.addDrawables(drawables, profile != null && profile.verified,
                            conversation.type.equals(ConversationType.GROUP) ? -conversation.peerId : conversation.peerId);
                }
                // When isDNREnabledNoExc holds, only the exception icon can appear, and only if
                // the peer is an exception; otherwise the plain DNR icon appears when isDNREnabled
                // holds.
                if (DNR.isDNREnabledNoExc(conversation.peerId)) {
                    if (DNR.isDNRException(conversation.peerId))
                        drawables.add(DNR.DNR_EXC_DRAWABLE);
                } else if (DNR.isDNREnabled(conversation.peerId))
                    drawables.add(DNR.DNR_DRAWABLE);

                holder.title.setText(createSpannable(conversation.title, drawables));
                holder.avatar.setImageURI(conversation.photo200);
                // Finds the last message's sender to build the "sender: text" prefix; groups are
                // matched by negated sender id, the same way as for the peer.
                UserProfile profile = null;
                for (UserProfile u : userProfiles) {
                    if (conversation.lastMessage != null && u.userId == conversation.lastMessage.fromId) {
                        profile = u;
                        break;
                    }
                }
                for (UserProfile u : groupProfiles) {
                    if (conversation.lastMessage != null && u.userId == (-conversation.lastMessage.fromId)) {
                        profile = u;
                        break;
                    }
                }
                String from;
                // Label order: the conversation title when the sender is unknown, the "you" string
                // for the current account, the group name, and otherwise the user's first name.
                if (profile == null)
                    from = conversation.title;
                else if (profile.userId == AccountsManager.getCurrent().id)
                    from = getResources().getString(R.string.you);
                else if (profile.isGroup)
                    from = profile.name;
                else from = profile.firstName;
                // A zero count hides the badge. Muted conversations use the accent text color and
                // the muted background tint; mutate keeps the tint from being shared with other
                // rows that use the same background drawable.
                if (conversation.unreadCount == 0)
                    holder.unreadCounter.setVisibility(View.GONE);
                else {
                    holder.unreadCounter.setText(TextUtils.truncateNumber(conversation.unreadCount));
                    holder.unreadCounter.setTextColor(SVApp.getThemeColor(conversation.pushDisabled ?
                            R.attr.colorAccent : R.attr.mainButtonColor));
                    holder.unreadCounter.getBackground().mutate().setTint(SVApp.getThemeColor(conversation.pushDisabled ?
                            R.attr.imUnreadCounterBackgroundMuted : R.attr.imUnreadCounterBackground));
                    holder.unreadCounter.setVisibility(View.VISIBLE);
                }
                String str;
                // The sender prefix always gets the selection color. Empty text, or no last
                // message at all, shows the attachment string in italics; its span starts at the
                // string length minus the label length, so it covers only the label.
                if (conversation.lastMessage != null && !conversation.lastMessage.text.isEmpty()) {
                    str = String.format("%s: %s", from, conversation.lastMessage.text);
                    final Spannable lastMessage = new SpannableString(str);
                    lastMessage.setSpan(new ForegroundColorSpan(SVApp.getThemeColor(R.attr.imSelectionColor)),
                            0, from.length(), 0);
                    holder.lastMessage.setText(lastMessage);
                } else {
                    String attachment = getResources().getString(R.string.attachment);
                    str = String.format("%s: %s", from, attachment);
                    final Spannable lastMessage = new SpannableString(str);
                    lastMessage.setSpan(new StyleSpan(Typeface.ITALIC), str.length() - attachment.length(),
                            str.length(), 0);
                    lastMessage.setSpan(new ForegroundColorSpan(SVApp.getThemeColor(R.attr.imSelectionColor)),
                            0, from.length(), 0);
                    holder.lastMessage.setText(lastMessage);
                }
                if (conversation.lastMessage != null) {
                    // API dates are in seconds and Date takes milliseconds, hence the multiply by
                    // 1000 using long arithmetic so it cannot overflow int.
                    holder.time.setText(df.format(new Date(conversation.lastMessage.date * 1000L)));
                }
                // The listener holds this bind's conversation, so it opens the chat for whatever
                // the row shows at bind time.
                holder.itemView.setOnClickListener(v -> ((ContainerActivity) getActivity()).navigate(new ChatFragment(conversation)));


                // Prunes the menu so only valid actions remain: pin or unpin, chosen from
                // pinnedIds; the two exception items while per-peer DNR exceptions apply;
                // otherwise enable or disable DNR.
                holder.itemView.setOnLongClickListener(v -> {
                    MenuBottomSheet menu = new MenuBottomSheet(getActivity(), R.menu.dialogs_menu);
                    boolean isPinned = pinnedIds.contains(conversation.peerId);
                    menu.getMenu().removeItem(isPinned ? R.id.pin : R.id.unpin);
                    if (DNR.isDNREnabledNoExc(conversation.peerId)) {
                        if (DNR.isDNRException(conversation.peerId))
                            menu.getMenu().removeItem(R.id.add_dnr_exception);
                        else menu.getMenu().removeItem(R.id.remove_dnr_exception);
                        menu.getMenu().removeItem(R.id.enable_dnr);
                        menu.getMenu().removeItem(R.id.disable_dnr);
                    } else {
                        if (DNR.isDNREnabled(conversation.peerId))
                            menu.getMenu().removeItem(R.id.enable_dnr);
                        else menu.getMenu().removeItem(R.id.disable_dnr);
                        menu.getMenu().removeItem(R.id.add_dnr_exception);
                        menu.getMenu().removeItem(R.id.remove_dnr_exception);
                    }
                    menu.setMenuListener((menuItem) -> {
                        switch (menuItem.getItemId()) {
                            case R.id.pin:
                                // The new id is put at the front before the request is sent. The
                                // local lists move only when the server call succeeds, and they
                                // are re-sorted on the handler.
                                pinnedIds.add(0, conversation.peerId);
                                new MessagesSetPinnedConversations(pinnedIds).exec(new ApiCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void data) {
                                        conversations.remove(conversation);
                                        DialogsFragment.this.pinned.add(0, conversation);
                                        getHandler().post(() -> resort());
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                return true;
                            case R.id.unpin:
                                // Casting to Integer selects List.remove(Object); a plain int
                                // would call remove(int index) and remove by position.
                                pinnedIds.remove((Integer) conversation.peerId);
                                new MessagesSetPinnedConversations(pinnedIds).exec(new ApiCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void data) {
                                        DialogsFragment.this.pinned.remove(conversation);
                                        // The unpinned conversation is appended, and resort then
                                        // moves it to its place by last-message date.
                                        conversations.add(conversation);
                                        getHandler().post(() -> resort());
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                                return true;
                            case R.id.enable_dnr:
                                // Changes the stored DNR set, then calls updateDNR so the change
                                // is saved before the rows are rebound with new icons.
                                Prefs.getDNR().add(conversation.peerId);
                                Prefs.updateDNR();
                                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                                return true;
                            case R.id.disable_dnr:
                                // Integer cast again so the peer id is removed by value, not by
                                // index.
                                Prefs.getDNR().remove((Integer) conversation.peerId);
                                Prefs.updateDNR();
                                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                                return true;
                            case R.id.add_dnr_exception:
                                // Same order as the DNR items: change the exception set, save it,
                                // then rebind the rows on the handler.
                                Prefs.getDNRExceptions().add(conversation.peerId);
                                Prefs.updateDNRExceptions();
                                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                                return true;
                            case R.id.remove_dnr_exception:
                                Prefs.getDNRExceptions().remove((Integer) conversation.peerId);
                                Prefs.updateDNRExceptions();
                                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
                                return true;
                        }
                        return false;
                    });
                    menu.show(getFragmentManager(), menu.getTag());
                    return true;
                });

            }

            // Only the position right after the last pinned row is the spacer; with no pinned
            // conversations every position is type 0.
            @Override
            public int getItemViewType(int position) {
                return hasPinned() && pinned.size() == position ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                // The extra 1 counts the spacer row, which exists only while there are pinned
                // conversations.
                return conversations.size() + (hasPinned() ? pinned.size() + 1 : 0);
            }
        };
    }

    @Override
    protected void createMenu(LinearLayout menu) {
        // Reads the theme's borderless selectable background for the button ripple; the TypedArray
        // is recycled once the drawable has been taken out.
        TypedArray arr = getActivity().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackgroundBorderless});
        Drawable d = arr.getDrawable(0);
        arr.recycle();
        // Star button in the toolbar
        AppCompatImageView btn = new AppCompatImageView(getActivity());
        btn.setImageDrawable(getActivity().getDrawable(R.drawable.star));
        btn.setColorFilter(SVApp.getThemeColor(R.attr.toolbarTextColor));
        btn.setBackgroundDrawable(d);
        // The star button opens ChatFragment through its boolean constructor rather than for a
        // particular conversation.
        btn.setOnClickListener(v -> ((ContainerActivity) getActivity()).navigate(new ChatFragment(true)));
        int s = SVApp.dp(28);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(s, s);
        params.setMarginEnd(SVApp.dp(12));
        params.topMargin = SVApp.dp(16);
        btn.setId(R.id.toolbar_menu_item);
        menu.addView(btn, params);
    }

    /**
     * Makes sure the sender's profile is cached before updating the list, so the rebound row can
     * label the sender. Unknown senders are fetched first and the update runs in the API callback;
     * if that fetch fails, the update is skipped for this message.
     */
    @Override
    public void onNewMessage(Message m) {
        // Searches the unpinned list before the pinned one and stops at the first matching peer.
        // Outgoing messages replace the last message but leave the unread count alone. A message
        // for a peer in neither list changes nothing.
        Runnable r = () -> {
            // Update last message when new message received
            for (Conversation conversation : conversations) {
                if (conversation.peerId == m.peerId) {
                    conversation.lastMessage = m;
                    if (!m.isOut)
                        conversation.unreadCount++;
                    getHandler().post(() -> resort());
                    return;
                }
            }
            for (Conversation conversation : pinned) {
                if (conversation.peerId == m.peerId) {
                    conversation.lastMessage = m;
                    if (!m.isOut)
                        conversation.unreadCount++;
                    getHandler().post(() -> resort());
                    return;
                }
            }
        };
        UserProfile profile = null;
        for (UserProfile u : userProfiles) {
            if (u.userId == m.fromId) {
                profile = u;
                break;
            }
        }
        for (UserProfile u : groupProfiles) {
            if (u.userId == (-m.fromId)) {
                profile = u;
                break;
            }
        }
        // A positive sender id is a user and a negative one a group looked up by its absolute id;
        // zero cannot be routed and throws.
        if (profile == null) {
            // Load user from the api if not found
            ApiRequest<List<UserProfile>> request;
            // Creating request for user or group
            if (m.fromId > 0)
                request = new UsersGet(m.fromId, "screen_name,photo_200,verified");
            else if (m.fromId < 0)
                request = new GroupsGetById(-m.fromId, "screen_name,photo_200,verified");
            else throw new RuntimeException("FromId = 0 on message " + m.id);
            request.exec(new ApiCallback<List<UserProfile>>() {
                @Override
                public void onSuccess(List<UserProfile> p) {
                    // Only the first profile returned is kept, and it goes to the list that
                    // matches the sign of the sender id.
                    if (m.fromId > 0)
                        userProfiles.add(p.get(0));
                    else groupProfiles.add(p.get(0));
                    r.run();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
            // Stop before running final runnable
            return;
        }
        // Running final runnable at once if user was already loaded
        r.run();
    }

    @Override
    public void onMessageDeleted(int messageId) {

    }

    @Override
    public void onMessageFlagsChanged(int m, int flags) {

    }

    /**
     * Works on a combined copy so pinned and unpinned conversations are handled in one pass. The
     * unread count drops by how far the read marker moved and is clamped at zero. Example: inRead
     * moving from 100 to 103 with 5 unread leaves 2; with 2 unread the result would be -1, which
     * is clamped to 0.
     */
    @Override
    public void onMessageReadIn(int peerId, int inRead) {
        List<Conversation> all = new ArrayList<>(conversations);
        all.addAll(pinned);
        for (Conversation conversation : all) {
            if (conversation.peerId == peerId) {
                int oldInRead = conversation.inRead;
                conversation.inRead = inRead;
                conversation.unreadCount -= inRead - oldInRead;
                conversation.unreadCount = Math.max(0, conversation.unreadCount);
                getHandler().post(() -> recycler.getAdapter().notifyDataSetChanged());
            }
        }
    }

    @Override
    public void onMessageReadOut(int peerId, int outRead) {

    }

    @Override
    public void onUserOnline(int userId) {

    }

    @Override
    public void onUserOffline(int userId) {

    }

    /**
     * Sorts only the unpinned list, newest first: the lambda names its parameters in reverse
     * order, so later dates sort to the front. Missing or hidden last messages count as date 0 and
     * sink to the end. The pinned block keeps its order.
     */
    final void resort() {
        Collections.sort(conversations, (o2, o1) -> (int)
                ((o1.lastMessage == null || o1.lastMessage.isHidden ? 0 : o1.lastMessage.date) -
                        (o2.lastMessage == null || o2.lastMessage.isHidden ? 0 : o2.lastMessage.date)));
        recycler.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View createPendingView(ViewGroup parent) {
        return onCreateView(LayoutInflater.from(SVApp.instance), parent, new Bundle());
    }

    @Override
    public void scrollToTop() {
        recycler.smoothScrollToPosition(0);
    }

    @Override
    public int getTitleResId() {
        return R.string.dialogs;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Binds one conversation row. The layout depends on the dialog style, so fields that a layout
     * lacks are null and are checked before use.
     */
    class DialogHolder extends RecyclerView.ViewHolder {
        TextView title;
        SimpleDraweeView avatar;
        TextView lastMessage;
        TextView time;
        ImageView substrate;
        TextView unreadCounter;
        ImageView substrateLine;

        DialogHolder(@NonNull ViewGroup parent) {
            // Dialog style 1 uses the flat layout; any other value uses the oval layout.
            super(LayoutInflater.from(parent.getContext()).inflate(Prefs.getDialogStyle()
                    == 1 ? R.layout.im_dialog_flat : R.layout.im_dialog_oval, parent, false));
            title = itemView.findViewById(R.id.im_title);
            avatar = itemView.findViewById(R.id.im_avatar);
            lastMessage = itemView.findViewById(R.id.im_last_message);
            time = itemView.findViewById(R.id.tv_dialog_time);
            substrate = itemView.findViewById(R.id.im_avatar_substrate);
            unreadCounter = itemView.findViewById(R.id.im_unread_counter);
            substrateLine = itemView.findViewById(R.id.im_substrate);
            // Only layouts that contain the avatar substrate get the circle drawable and the line
            // tint; substrateLine is expected to exist whenever substrate does.
            if (substrate != null) {
                int size = getResources().getDimensionPixelSize(R.dimen.im_avatar_subs_width);
                substrate.setImageDrawable(DrawableUtils.getCircleDrawable(Bitmap.createBitmap(size,
                        size, Bitmap.Config.ARGB_8888), ThemeEngine.getColor(R.attr.imSubstrateColor)));
                substrateLine.setColorFilter(ThemeEngine.getColor(R.attr.imSubstrateColor));
            }
            // Layouts without im_title supply the title under im_title_flat instead.
            if (title == null)
                title = itemView.findViewById(R.id.im_title_flat);
            if (Prefs.getDialogStyle() == 1)
                ViewUtils.applyToolbarTitle(title);
        }
    }
}
