/*
 * Searches messages for the fragment's query and shows each match as a dialog row with the
 * sender's preview, the peer's title and the peer's avatar. loadPage sends a SearchMessages
 * request, drops the result if the query changed meanwhile, puts the returned profiles, groups and
 * conversations into ImCache, then appends conversations and messages on the main handler and
 * calls showContent. The adapter binds rows from items and looks up names and pictures from the
 * caches or from the local conversations list. Tapping a row fetches that peer's conversation and
 * opens ChatFragment at the tapped message.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

public class DialogListFragment extends PagedListFragment2<Message2> {
    /**
     * Conversations that arrived with the search results, kept in arrival order; findConversation
     * scans this list to find chat peers, and onReset empties it.
     */
    private List<Conversation> conversations = new ArrayList<>();

    @Override
    public CharSequence getTitle() {
        return getString(R.string.messages);
    }

    @Override
    protected void loadPage(final String query, final int offset, int count) {
        // The SearchMessages constructor takes the count before the offset, unlike this method's
        // parameters.
        new SearchMessages(query, count, offset).exec(new ApiCallback<GetHistory.HistoryResult>() {
            @Override
            public void onSuccess(final GetHistory.HistoryResult result) {
                loadResult(result);
            }

            public void loadResult(GetHistory.HistoryResult result) {
                // Compares the fragment's current query with the one this request was sent for;
                // for example, results for "ab" that arrive after the query became "abc" are
                // dropped, and Objects.equals also copes with a null query.
                if(!Objects.equals(DialogListFragment.this.query, query)){
                    return; // ignore message search results if query has changed
                }
                // Senders are cached before the rows are appended, so bind can find each author
                // and peer when it runs; group profiles go into the group cache.
                ImCache.putUsers(result.profiles, ImCache.userCache);
                ImCache.putUsers(result.groups, ImCache.groupCache);
                for (Conversation c : result.conversations)
                    ImCache.saveConversation(c);
                // Conversations and messages are appended in the same posted step, so a chat row
                // never binds before its conversation is in the list.
                getMainHandler().post(() -> {
                    conversations.addAll(result.conversations);
                    items.addAll(result.messages);
                    showContent();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // On failure only the error state is shown; the exception is not logged.
                getMainHandler().post(DialogListFragment.this::showError);
            }
        });
    }

    @Override
    protected void onReset(){
        // Only the conversations list is cleared here, so a new search cannot match peers against
        // chats left over from an earlier query.
        conversations.clear();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            public DialogsHelper.DialogHolder createHolder(ViewGroup parent, int viewType) {
                return new DialogsHelper.DialogHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind((DialogsHelper.DialogHolder) holder, position);
            }

            public void bind(DialogsHelper.DialogHolder holder, final int position) {
                Message2 message = items.get(position);
                // Holders are recycled, so the badge, online dot, time and unread counter are
                // hidden again on every bind.
                holder.badgeView.setVisibility(View.GONE);
                holder.onlineView.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.GONE);
                holder.unreadCounter.setVisibility(View.GONE);
                // The author is looked up by fromId in the user cache first, then in the group
                // cache under the negated id; for example, a fromId of -123 reads groupCache entry
                // 123.
                UserProfile user = ImCache.userCache.get(message.fromId);
                if (user == null)
                    user = ImCache.groupCache.get(-message.fromId);
                // With no known author the sender line is hidden, but the preview text below is
                // still set.
                if (user == null) {
                    holder.messageSwitcher.setVisibility(View.GONE);
                } else {
                    String authorName;
                    if (user.id == AccountManager.getCurrentId())
                        authorName = getResources().getString(R.string.you);
                    else if (user.isGroup)
                        authorName = user.name;
                    else
                        authorName = user.firstName;
                    holder.messageSwitcher.setVisibility(View.VISIBLE);
                }
                holder.messageSwitcher.setCurrentText(message.getPreview(ImCache.titleProvider));
                // Peer ids above 2000000000 are resolved from conversations rather than from the user
                // or group caches.
                if (message.peerId > 2000000000) {
                    // Chat rows take their avatar and title from the conversations that came back
                    // with the search results.
                    Conversation chat = findConversation(message.peerId);
                    holder.avatarView.setCurrentAvatar(chat);
                    holder.avatarView.setImageURI(chat.photo200);
                    holder.titleView.setText(chat.title);
                } else if (message.peerId < 0) {
                    // group peer ids are negative, the group cache is keyed by the positive id
                    UserProfile group = ImCache.groupCache.get(-message.peerId);
                    holder.avatarView.setCurrentAvatar(group);
                    holder.avatarView.setImageURI(group.photo200);
                    holder.titleView.setText(group.getFullName());
                } else {
                    UserProfile peerUser = ImCache.userCache.get(message.peerId);
                    holder.avatarView.setCurrentAvatar(peerUser);
                    holder.avatarView.setImageURI(peerUser.photo200);
                    holder.titleView.setText(peerUser.getFullName());
                }

                // The listener captures this row's message, so a tap opens the peer of the message
                // shown, whatever position the holder has later.
                holder.itemView.setOnClickListener(v -> onMessageClick(message, v));
            }

            private void onMessageClick(Message2 message, View v) {
                // Loads the conversation for the message's peer; on success the first returned
                // conversation opens in ChatFragment, which is told to load the tapped message id.
                new GetConversationsById(0, message.peerId).exec(new ApiCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> result) {
                        handleResult(result);
                    }

                    private void openChat(List<Conversation> result, Message2 message) {
                        showFragment(ChatFragment.newInstance(result.get(0)).withOnLoadMessage(message.id));
                    }

                    public void handleResult(List<Conversation> result) {
                        getMainHandler().post(() -> openChat(result, message));
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        // Failures are logged and reported with a short error toast posted to the
                        // main thread.
                        getMainHandler().post(() -> Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show());
                    }
                });
            }

            // Linear scan that returns the first conversation with a matching peerId, or null when
            // none matches.
            private Conversation findConversation(int peerId) {
                for (Conversation i : conversations) {
                    if (i.peerId == peerId)
                        return i;
                }
                return null;
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
    }

    @Override
    public void showContent() {
        super.showContent();
        // Clears hasMore after every display, so this list is marked as having no further pages.
        hasMore = false;
    }
}
