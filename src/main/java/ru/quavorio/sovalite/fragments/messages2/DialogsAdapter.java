/*
 * Supplies the rows of the dialogs list, reading every list and flag from the owning
 * DialogsFragment2. Position 0 is a FooterHolder row, the pinned conversations come next, then the
 * regular ones, and a loading row comes last while the fragment's hasMore is true. The row count
 * is not computed on demand: it is cached in itemCount and refreshed by
 * DialogsAdapterCountObserver whenever notifyDataSetChanged fires, so the fragment must notify
 * after it changes its lists. Binding collects badge drawables for the conversation, passes them
 * with the title to the fragment's formatTitle, and fills in the avatar, preview, time, counter
 * and read mark. It also tags each row with the conversation's sync locks so the fragment can
 * later find and rebind a single row.
 */
package ru.quavorio.sovalite.fragments.messages2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.UserProfile;

import unnamed.ChatFlagHelper;
import unnamed.Conversation;
import unnamed.DialogsHelper;
import unnamed.DrawableUtils;
import unnamed.ImCache;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.NameHideStore;
import unnamed.MessageCrypto;
import unnamed.PeerEncodingStore;
import unnamed.PeerType;
import unnamed.TimeFormatUtils;
import unnamed.Triple;
import unnamed.UserFlagHelper;

class DialogsAdapter extends RecyclerView.Adapter {

    final DialogsFragment2 fragment; // Фрагмент
    /**
     * Written by DialogsAdapterCountObserver.onChanged. It stays 0 until the first
     * notifyDataSetChanged, and between notifications it can lag behind the fragment's lists,
     * which is why binding and getItemId guard against out-of-range positions.
     */
    int itemCount = 0;

    DialogsAdapter(DialogsFragment2 f) { // Конструктор класса
        fragment = f;
        // Stable ids come from getItemId: each conversation row uses its peerId, and the other
        // rows use negative constants, so RecyclerView can keep matching holders across full
        // data-set changes.
        setHasStableIds(true);
        // Without this observer itemCount would never leave 0, because getItemCount returns only
        // the cached field.
        registerAdapterDataObserver(new DialogsAdapterCountObserver(this));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is the loading row and type 2 is the row at position 0. Type 0 and any unknown
        // type produce a conversation row. FooterHolder is an inner class of the fragment, so it
        // must be created through the fragment instance.
        switch (viewType) {
            case 0:
            default:
                return new DialogsHelper.DialogHolder(parent);
            case 1:
                return new DialogsFragment2.LoadingHolder(parent);
            case 2:
                return fragment.new FooterHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The row at position 0 needs no per-bind data; its click listener is set once in
        // FooterHolder.
        if (position == 0) return; // Первая позиция - шапка списка
        final Conversation c;
        boolean favorite = false;
        boolean last = false;

        // Pinned rows occupy positions 1 to pinnedDialogs.size() and use index position - 1. With
        // 3 pinned, positions 1, 2 and 3 read indices 0, 1 and 2, and position 3 is flagged last
        // so it gets a 16dp bottom margin.
        if (position <= fragment.pinnedDialogs.size()) {
            favorite = true;
            c = fragment.pinnedDialogs.get(position - 1);
            if (position == fragment.pinnedDialogs.size()) {
                last = true;
            }
        } else {
            // The trailing loading row has nothing to bind.
            if (fragment.hasMore && position == getItemCount() - 1) {
                return; // Элемент загрузки - пропускаем
            }
            // This skips the position-0 row and the pinned block. With 3 pinned, position 4
            // becomes regular index 0.
            position -= fragment.pinnedDialogs.size() + 1;
            // The cached count can exceed the current list until the next notification arrives, so
            // such positions are left unbound.
            if (position >= fragment.regularDialogs.size()) {
                return; // Offset error
            }
            c = fragment.regularDialogs.get(position);
        }
        // Дополнительная проверка, а вдруг лс не загрузились
        if (c.lastMessageId != 0 && c.lastMessage == null) {
            Logger.log("dialogs2", "Last message is null for " + c.peerId); // Пишем в логи
        }
        DialogsHelper.DialogHolder dialogHolder = (DialogsHelper.DialogHolder) holder;
        // Badges are appended after the title in the order they are added below: pinned, muted
        // forever, verification, chat flag, user flag, encoding.
        List<Drawable> drawable = new ArrayList<>();
        if (favorite) {
            // getCachedDrawable returns one shared Drawable per resource id for every row;
            // formatTitle resets its bounds each time it is used.
            drawable.add(fragment.getCachedDrawable(2131231227));
        }
        if (c.pushDisabledForever) {
            drawable.add(fragment.getCachedDrawable(2131230841));
        }
        // The peerId is looked up in the user cache first and then in the group cache. A profile
        // found in neither counts as unverified, but VerifiedBadges still receives the peerId.
        if (c.peerType.equals(PeerType.USER) || c.peerType.equals(PeerType.GROUP)) {
            UserProfile profile = ImCache.userCache.get(c.peerId);
            if (profile == null) {
                profile = ImCache.groupCache.get(c.peerId);
            }
            boolean verified = profile != null && profile.verified;
            VerifiedBadges.addBadgeDrawables(drawable, verified, c.peerId);
        }
        // The same branch structure that showDialogMenu uses for its flag items. With permission,
        // a blocked peer shows offIcon; without permission, an allowed peer shows onIcon. The
        // other two cases add nothing.
        if (ChatFlagHelper.hasPermission(c.peerId)) {
            if (ChatFlagHelper.isBlocked(c.peerId)) {
                drawable.add(ChatFlagHelper.offIcon);
            }
        } else {
            if (ChatFlagHelper.isAllowed(c.peerId)) {
                drawable.add(ChatFlagHelper.onIcon);
            }
        }
        // Mirrors the chat-flag logic for UserFlagHelper: in the DNT-matching case an excluded
        // peer shows inactiveIcon; otherwise a typing-hidden peer shows activeIcon.
        if (UserFlagHelper.matchesDntMode(c.peerId)) {
            if (UserFlagHelper.isExcluded(c.peerId)) {
                drawable.add(UserFlagHelper.inactiveIcon);
            }
        } else {
            if (UserFlagHelper.isTypingHidden(c.peerId)) {
                drawable.add(UserFlagHelper.activeIcon);
            }
        }
        // A null result means no encoding is stored for this peer. When one is stored, the badge
        // appears only if its third value is true.
        Triple<MessageCrypto.EncodingType, String, Boolean> pair = PeerEncodingStore.getPeerEncoding(c.peerId);
        if (pair != null) {
            if (pair.third) {
                drawable.add(fragment.getCachedDrawable(2131230884));
            }
        }
        // For a hidden name, the title becomes "#" followed by the absolute value of peerId +
        // sessionId. For example, peerId 100 and sessionId 5 give "#105", while peerId -200 and
        // sessionId 5 give "#195". The avatar controller is cleared so the gradient drawable,
        // seeded with the same sum, replaces any image left on the recycled view.
        if (NameHideStore.isNameHidden(c.peerId)) {
            dialogHolder.titleView.setText(fragment.formatTitle("#" + Math.abs(c.peerId + SVApp.sessionId), drawable));
            dialogHolder.avatarView.setController(null);
            dialogHolder.avatarView.setImageDrawable(DrawableUtils.roundedGradient(c.peerId + SVApp.sessionId));
        } else {
            dialogHolder.titleView.setText(fragment.formatTitle(c.title, drawable));
            dialogHolder.avatarView.setCurrentAvatar(c);
            dialogHolder.avatarView.setImageURI(c.photo200);
        }
        Message2 lastMessage = c.lastMessage;
        // formatMessage yields "" when there is no last message, so the time below is also blank
        // in that case.
        dialogHolder.messageSwitcher.setCurrentText(fragment.formatMessage(lastMessage)); // Добавляет текст
        // Forces full opacity on the current child, whatever a previous binding of this recycled
        // holder left there.
        dialogHolder.messageSwitcher.getCurrentView().setAlpha(1f);
        dialogHolder.timeView.setText(lastMessage != null ? TimeFormatUtils.formatRelativeDate(lastMessage.date) : ""); // Отображаем время
        // updateDialogRead calls the same bindCounter when a read event arrives, so the counter on
        // a visible row can change without a full rebind.
        dialogHolder.bindCounter(c);
        dialogHolder.onlineView.setVisibility(View.GONE); // Прячем значок онлайна
        // Only outgoing last messages show the read mark; the icon is chosen by the unread flag.
        // updateDialogOut later switches a visible badge to the same read icon used here.
        if (lastMessage != null && lastMessage.out) { // Если сообщение пришло от вас самих
            // Отображаем прочитанность сообщения
            dialogHolder.badgeView.setImageResource((lastMessage.unread ? 2131230871 : 2131230872));
            dialogHolder.badgeView.setVisibility(View.VISIBLE);
        } else {
            dialogHolder.badgeView.setVisibility(View.GONE);
        }
        // Теги
        dialogHolder.itemView.setTag(c.sync.readLock);
        // These lock objects act as lookup keys. refreshDialogView and updateDialogRead find the
        // row by readLock, and updateDialogOut finds the badge by writeLock. They are set on every
        // bind because holders are reused for other conversations.
        dialogHolder.badgeView.setTag(c.sync.writeLock);

        // The listeners capture this binding's conversation and are replaced on every bind, so a
        // recycled row never opens the conversation it showed before.
        dialogHolder.itemView.setOnClickListener(v -> openChat(c, v));
        dialogHolder.itemView.setOnLongClickListener(v -> onDialogLongClick(c, v));

        // Event-driven refreshes call bind with true, while a normal bind passes false.
        dialogHolder.bind(c, false);

        ((ViewGroup.MarginLayoutParams) dialogHolder.itemView.getLayoutParams()).bottomMargin = last ? SVApp.dpToPx(16f) : 0;
    }

    /**
     * The clicked view is not used; the chat opens from the conversation alone.
     */
    private void openChat(Conversation conversation, View v) {
        fragment.showFragment(ChatFragment.newInstance(conversation));
    }

    private boolean onDialogLongClick(Conversation conversation, View v) {
        // The result becomes the long-click consumed flag; showDialogMenu returns true in every
        // path.
        return fragment.showDialogMenu(conversation);
    }

    @Override
    public long getItemId(int position) {
        if (position == 0) return -1L;
        if (position <= fragment.pinnedDialogs.size()) {
            return fragment.pinnedDialogs.get(position - 1).peerId;
        } else {
            if (fragment.hasMore && position == getItemCount() - 1) {
                return -2L;
            }
            position -= fragment.pinnedDialogs.size() + 1;
            if (position >= fragment.regularDialogs.size()) {
                return -3L;
            }
            return fragment.regularDialogs.get(position).peerId;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 2. The last position is type 1 while hasMore is true. Everything else
        // is type 0.
        if (position == 0) return 2;
        return fragment.hasMore && position == getItemCount() - 1 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }
}
