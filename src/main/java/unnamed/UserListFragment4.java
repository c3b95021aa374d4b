/*
 * Searches conversations by the fragment's query and lists each as a row with title and avatar;
 * tapping a row opens ChatFragment for that conversation. loadPage drops results whose query no
 * longer matches the fragment's query, and appends the rest on the main handler before calling
 * showContent, which then clears hasMore. Rows use the private UserViewHolder, which inflates
 * user_list_item and keeps its avatar and title views.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Objects;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

public class UserListFragment4 extends PagedListFragment2<Conversation> {
    @Override
    public CharSequence getTitle() {
        return getString(R.string.dialogs);
    }

    @Override
    protected void loadPage(final String query, final int offset, int count) {
        new ConversationSearchRequest(query, count, 0).exec(new ApiCallback<GetConversations.ConversationsResult>() {
            @Override
            public void onSuccess(GetConversations.ConversationsResult result) {
                // Checks against the fragment's current query; for example, results for "jo" that
                // arrive after the query became "joh" are dropped, and Objects.equals also copes
                // with null.
                if(!Objects.equals(UserListFragment4.this.query, query)){
                    return; // ignore dialog search results if query has changed
                }
                // Items are added and the list refreshed on the main handler.
                getMainHandler().post(() -> {
                    items.addAll(result.conversations);
                    showContent();
                });
            }

            @Override
            public void onFailed(Exception e) {
                // On failure only the error state is shown, through the main handler.
                getMainHandler().post(UserListFragment4.this::showError);
            }
        });
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            public UserViewHolder createHolder(ViewGroup parent, int viewType) {
                return new UserViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bind((UserViewHolder) holder, position);
            }

            public void bind(UserViewHolder holder, final int position) {
                final Conversation conversation = items.get(position);
                holder.title.setText(conversation.title);
                holder.avatar.setImageURI(conversation.photo200);

                // The listener captures this row's conversation, so a tap opens the conversation
                // shown in the row.
                holder.itemView.setOnClickListener((v) -> onItemClick(conversation, v));
            }

            // Casts the hosting activity to MainActivity2, so this list must be shown inside that
            // activity.
            private void onItemClick(Conversation chat, View v) {
                ((MainActivity2) getActivity()).showFragment(ChatFragment.newInstance(chat));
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

    private class UserViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private TextView title;

        UserViewHolder(ViewGroup parent) {
            // Inflated with attachToRoot false, because RecyclerView adds the row view itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_item, parent, false));
            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.title);
        }
    }
}
