/*
 * Shows people-search results as a paged list. loadPage sends a request with the query, count and
 * offset. Its callback drops responses whose query is no longer the current one; otherwise, on the
 * main handler, it appends the items and calls showContent, which advances the offset in the base
 * class. Each row shows a name, an avatar, a description and a message badge. Tapping the badge
 * fetches the conversation and opens a chat, and tapping the row opens the profile; both cast the
 * view's context to MainActivity2, so the list must be hosted in that activity.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

public class PeopleSearchFragment extends PagedListFragment2<SearchHints.Item> {
    @Override
    protected void loadPage(String query, int offset, int count) {
        // The request takes count before offset, the reverse of this method's parameter order.
        new UserHintsRequest(query, count, offset).exec(new ApiCallback<ItemList<SearchHints.Item>>() {
            @Override
            public void onSuccess(ItemList<SearchHints.Item> response) {
                // The query this request was sent for is compared with the fragment's current one,
                // which reset() or a new load() may have replaced in the meantime. For example, a
                // late reply for "an" arriving after "ann" was requested is discarded, so stale
                // rows are not appended.
                if (!Objects.equals(PeopleSearchFragment.this.query, query)) {
                    return;
                }
                // The items and the view update are posted to the main handler.
                getMainHandler().post(() -> {
                    items.addAll(response);
                    // showContent runs after addAll because the base class moves the offset
                    // forward by pageSize there (capped at 200), so the next scroll asks for the
                    // following page.
                    showContent();
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // The offset is left unchanged on failure, so a retry through loadData requests
                // the same page again.
                getMainHandler().post(() -> showError());
            }
        });
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.filter_people);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Every holder comes from createHolder, which only builds UserViewHolder, so this
                // cast holds for every position.
                bindHolder((UserViewHolder) holder, position);
            }

            public UserViewHolder createHolder(ViewGroup parent, int viewType) {
                return new UserViewHolder(parent);
            }

            public void bindHolder(UserViewHolder holder, int position) {
                SearchHints.Item infoEntry = items.get(position);
                UserProfile user = infoEntry.profile;
                holder.nameView.setText(user.getFullName());
                holder.avatar.setImageURI(user.photo200);
                holder.subtitleView.setText(infoEntry.description);
                // Holders are recycled, so visibility is set in both directions on every bind; the
                // badge appears only for users who accept private messages.
                holder.badge.setVisibility(user.canWritePrivateMessage ? View.VISIBLE : View.GONE);
                holder.badge.setOnClickListener((v) -> openConversation(user, v));
                holder.itemView.setOnClickListener((v) -> openProfile(user, v));
            }

            private void openConversation(UserProfile user, View v) {
                // Groups are passed with a negated id, e.g. group 42 is sent as -42.
                new GetConversationsById(0, user.isGroup ? -user.id : user.id).exec(new ApiCallback<List<Conversation>>() {
                    @Override
                    public void onSuccess(List<Conversation> list) {
                        onConversationsLoaded(list);
                    }

                    public void onConversationsLoaded(List<Conversation> dialogsList) {
                        // The chat opens for the first conversation in the response, and the
                        // fragment is shown from the main handler.
                        getMainHandler().post(() ->
                                ((MainActivity2) v.getContext()).showFragment(ChatFragment.newInstance(dialogsList.get(0))));
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        // A failed lookup is only logged, and no chat opens.
                        ex.printStackTrace();
                    }
                });
            }

            // Uses the same sign rule as openConversation: groups get a negated id.
            private void openProfile(UserProfile user, View v) {
                ((MainActivity2) v.getContext()).showFragment(ProfileFragment.newInstance(user.isGroup ? -user.id : user.id));
            }
        };
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private TextView nameView;
        private TextView subtitleView;
        private ImageView badge;

        UserViewHolder(ViewGroup parent) {
            // The row is inflated with attachToRoot false because RecyclerView attaches the view
            // itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false));
            avatar = itemView.findViewById(R.id.user_picture);
            nameView = itemView.findViewById(R.id.user_name);
            subtitleView = itemView.findViewById(R.id.user_subtitle);
            badge = itemView.findViewById(R.id.write_msg);
        }
    }
}
