/*
 * Runs a message search through the API and shows each hit as a dialog-style row with a sender
 * prefix, peer avatar and title. onSearch stores returned user and group profiles and
 * conversations in ImCache on the callback thread. It then switches to the main thread, appends
 * conversations to the local list and messages to the inherited data list, and calls onLoaded. The
 * adapter reads from data, the ImCache profile maps and the local conversation list, so binding
 * relies on onSearch having filled all three. Tapping a row fetches the conversation by peer id
 * and opens the chat, passing this message's id.
 */
package ru.quavorio.sovalite.fragments.search;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.fragments.messages.ChatFragment;
import ru.quavorio.sovalite.fragments.messages.DialogsFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.im.api.MessagesGetHistory;
import ru.quavorio.sovalite.im.api.MessagesSearch;
import ru.quavorio.sovalite.utils.general.AttachmentNameUtils;

public class SearchMessagesFragment extends AbstractSearchFragment<Message> {
    /**
     * Conversations received with search results; getConversation reads them only for chat peers
     * (peerId above 2000000000), and onClear empties them.
     */
    List<Conversation> conversations = new ArrayList<>();

    @Override
    public CharSequence getTitle() {
        return getString(R.string.messages);
    }

    @Override
    protected void onSearch(String query, int offset, int count) {
        new MessagesSearch(query, count, offset).exec(new ApiCallback<MessagesGetHistory.Result>() {
            @Override
            public void onSuccess(MessagesGetHistory.Result result) {
                // Caching runs before the post to the main thread, so the profiles are in place
                // before the new rows can be bound.
                ImCache.addUserProfiles(result.profiles, ImCache.userProfiles);
                ImCache.addUserProfiles(result.groups, ImCache.groupProfiles);
                for (Conversation c : result.conversations) {
                    ImCache.saveConversation(c);
                }
                getHandler().post(() -> {
                    conversations.addAll(result.conversations);
                    // Items are appended on the main thread just before onLoaded runs, so the list
                    // already holds them when the adapter is refreshed.
                    data.addAll(result.items);
                    onLoaded();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // Failures are handed to onError on the main thread; the exception itself is not
                // logged here.
                getHandler().post(SearchMessagesFragment.this::onError);
            }
        });
    }

    @Override
    protected void onClear() {
        // Only the local conversation list is reset here; the message list is the inherited data
        // field.
        conversations.clear();
    }

    @Override
    @NonNull
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<DialogsFragment.DialogHolder>() {
            @Override
            @NonNull
            public DialogsFragment.DialogHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                return new DialogsFragment.DialogHolder(viewGroup);
            }

            @Override
            public void onBindViewHolder(@NonNull DialogsFragment.DialogHolder holder, int i) {
                Message msg = data.get(i);
                // The shared dialog row has online, time and unread indicators that search rows
                // don't use. They are hidden on every bind because holders are recycled.
                holder.online.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                holder.unreadCounter.setVisibility(View.GONE);
                // The sender is looked up first among user profiles and then among groups by its
                // negated id, so fromId -5 is found under group key 5.
                UserProfile up = ImCache.userProfiles.get(msg.fromId);
                if (up == null) up = ImCache.groupProfiles.get(-msg.fromId);
                String senderName;
                // With no cached sender, the name is empty and the preview switcher is hidden,
                // though its text is still set below.
                if (up == null) {
                    senderName = "";
                    holder.lastMessageSwitcher.setVisibility(View.GONE);
                } else {
                    // The current account's own messages are labelled with the localized "you"
                    // string instead of a name.
                    if (up.userId == AccountsManager.getCurrentId()) {
                        senderName = SearchMessagesFragment.this.getResources().getString(R.string.you);
                    } else {
                        senderName = up.isGroup ? up.name : up.firstName;
                    }
                    holder.lastMessageSwitcher.setVisibility(View.VISIBLE);
                }
                if (!msg.text.isEmpty()) {
                    // The colour span covers only the sender name: for "Ann", the first 3
                    // characters of "Ann: hello" are tinted.
                    SpannableString name = new SpannableString(String.format("%s: %s", senderName, msg.getParsedText()));
                    name.setSpan(new ForegroundColorSpan(SVApp.getThemeColor(R.attr.imSelectionColor)), 0, senderName.length(), 0);
                    holder.lastMessageSwitcher.setCurrentText(name);
                } else {
                    // The generic attachment label is used only when the message has no
                    // attachments; otherwise the first attachment alone names the row.
                    String attachmentName = SearchMessagesFragment.this.getResources().getString(R.string.attachment);
                    if (msg.attachments.size() > 0) {
                        attachmentName = AttachmentNameUtils.getNameForAttachment(msg.attachments.get(0));
                    }
                    String str = String.format("%s: %s", senderName, attachmentName);
                    Spannable sb = new SpannableString(str);
                    // The italic span starts at the string length minus the attachment name
                    // length, so it covers only the name after the "sender: " prefix; in "Ann:
                    // Photo" that is characters 5 to 10.
                    sb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), str.length() - attachmentName.length(), str.length(), 0);
                    sb.setSpan(new ForegroundColorSpan(SVApp.getThemeColor(R.attr.imSelectionColor)), 0, senderName.length(), 0);
                    holder.lastMessageSwitcher.setCurrentText(sb);
                }
                // Peer ids above 2000000000 are resolved from the received conversations; other
                // ids are users when positive and groups when negative.
                if (msg.peerId > 2000000000) {
                    Conversation chat = getConversation(msg.peerId);
                    holder.avatar.setImageURI(chat.photo200);
                    holder.title.setText(chat.title);
                } else {
                    UserProfile profile;
                    if (msg.peerId < 0) {
                        // group profiles are stored under positive ids
                        profile = ImCache.groupProfiles.get(-msg.peerId);
                    } else profile = ImCache.userProfiles.get(msg.peerId);
                    holder.avatar.setImageURI(profile.photo200);
                    holder.title.setText(profile.getName());
                }
                // Each click starts a new conversation request for this peer. The first
                // conversation in the response opens ChatFragment on the main thread, and failures
                // show a toast.
                holder.itemView.setOnClickListener(v -> new MessagesGetConversationsById(0, msg.peerId).exec(new ApiCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> response) {
                        getHandler().post(() -> navigate(ChatFragment.createNew(response.get(0)).withOnLoadMessage(msg.id)));
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        getHandler().post(() -> Toast.makeText(getActivity(), R.string.link_open_error, Toast.LENGTH_SHORT).show());
                    }
                }));
            }

            // Linear scan over the received conversations; returns null when none has this peer
            // id.
            private Conversation getConversation(int peerId) {
                for (Conversation c : conversations) {
                    if (c.peerId == peerId) return c;
                }
                return null;
            }

            @Override
            public int getItemCount() {
                return data.size();
            }
        };
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // After the base handling, canLoadMore is set to false on every load, so the base class is
        // told no further page is available.
        canLoadMore = false;
    }
}
