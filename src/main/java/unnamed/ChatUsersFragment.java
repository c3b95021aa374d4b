/*
 * Builds a new group chat. The screen is a list with a search field, an add-members row, a header
 * and the chosen users, plus a floating button that creates the chat. Users are picked in
 * FriendSelectorScreen, started with request code 6013; onActivityResult fetches their profiles,
 * replaces selectedUsers and redraws the list. afterTextChanged keeps the search field's text in
 * searchQuery, which is sent with the member ids when the button is clicked. Creation runs two
 * requests in sequence, creating the chat and then loading its conversation, and only then opens
 * ChatFragment on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

public class ChatUsersFragment extends RecyclerListFragment implements TextWatcher, View.OnClickListener {
    /**
     * Backs rows 3 and up. The whole list is replaced when the selector returns, and the remove
     * action edits it in place.
     */
    private List<UserProfile> selectedUsers = new ArrayList<>();
    /**
     * Stays null until the field's text first changes.
     */
    private String searchQuery;
    /**
     * Null until createContentView runs, which is why setBottomPadding checks it.
     */
    private FloatingActionButton fab;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Row layout: 0 is the search field, 1 the add-members row, 2 the header, and 3 and up one
        // row per selected user at index position - 3.
        return new RecyclerView.Adapter() {
            {
                // Stable ids come from getItemId: the three fixed rows get 0, -1 and -2, and user
                // rows get the profile id.
                setHasStableIds(true);
            }

            @Override
            public int getItemViewType(int position) {
                // View types do not follow position order: position 1 is type 3 (add users) and
                // position 2 is type 1 (header).
                if (position == 0)
                    return 0;
                else if (position == 1)
                    return 3;
                else if (position == 2)
                    return 1;
                else
                    return 2;
            }

            @Override
            public long getItemId(int position) {
                if (position < 3)
                    return -position;
                else
                    return selectedUsers.get(position - 3).id;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                if (viewType == 0)
                    return new SearchHolder(viewGroup);
                else if (viewType == 1)
                    return new HeaderHolder(viewGroup);
                else if (viewType == 3)
                    return new AddUsersHolder(viewGroup);

                FriendSelectorScreen.UserViewHolder holder = new FriendSelectorScreen.UserViewHolder(viewGroup);
                holder.setActionIcon(R.drawable.ic_baseline_close_24, view -> {
                    // The adapter position is read at click time rather than at creation, because
                    // the holder is reused for different users; subtracting 3 skips the fixed
                    // rows.
                    selectedUsers.remove(holder.getAdapterPosition() - 3);
                    // A full refresh is needed because removing the last user also drops the
                    // header, so the count goes from 4 to 2.
                    getAdapter().notifyDataSetChanged();
                });
                holder.itemView.setOnClickListener(view -> {
                    UserProfile profile = selectedUsers.get(holder.getAdapterPosition() - 3);
                    // Opens the profile of the tapped user, found by the same position - 3 rule.
                    showFragment(ProfileFragment.newInstance(profile.getOwnerId()));
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (getItemViewType(position)) {
                    case 0:
                        EditText searchField = ((SearchHolder) holder).searchField;
                        // Removing before adding keeps a single registration when the same search
                        // holder is bound again, so afterTextChanged is not called twice per edit.
                        searchField.removeTextChangedListener(ChatUsersFragment.this);
                        searchField.addTextChangedListener(ChatUsersFragment.this);
                        break;
                    case 1:
                        ((HeaderHolder) holder).headerText.setText(R.string.action_members);
                        break;
                    case 2:
                        ((FriendSelectorScreen.UserViewHolder) holder).bind(selectedUsers.get(position - 3));
                        break;
                }
            }

            @Override
            public int getItemCount() {
                // With no users the header is left out and only the search and add rows remain
                // (2); with 3 users the count is 1 + 3 + 2 = 6.
                return (selectedUsers.isEmpty() ? 0 : 1 + selectedUsers.size()) + 2;
            }
        };
    }

    @Override
    public void setBottomPadding(int padding) {
        super.setBottomPadding(padding);
        // The button keeps its base 16dp margin above whatever bottom padding the list gets, e.g.
        // padding 48 gives a margin of dpToPx(16) + 48.
        if (fab != null)
            ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = SVApp.dpToPx(16) + padding;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layers the button over the list built by the superclass, pinned to the bottom end corner
        // with 16dp margins.
        FrameLayout root = new FrameLayout(Objects.requireNonNull(getActivity()));
        root.addView(super.createContentView(inflater, container, savedInstanceState));
        fab = new FloatingActionButton(getActivity());
        fab.setId(R.id.fab);
        fab.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(R.attr.colorOnPrimary)));
        fab.setImageResource(R.drawable.ic_create_plain_24);
        fab.setOnClickListener(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(SVApp.dpToPx(16));
        params.bottomMargin = SVApp.dpToPx(16);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        root.addView(fab, params);
        return root;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the final text is kept; the other two TextWatcher callbacks are left empty.
        searchQuery = s.toString();
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        // Assumes the click's context is an Activity whose layout has R.id.root_view, where the
        // loader dialog is attached.
        LoaderDialog dialog = new LoaderDialog(context, (ViewGroup) ((Activity) context).findViewById(R.id.root_view));
        dialog.show();
        ArrayList<Integer> ids = new ArrayList<>();
        for (UserProfile profile : selectedUsers)
            ids.add(profile.getOwnerId());
        Integer[] idsArray = ids.toArray(new Integer[0]);
        // Shared by both failure paths, so the dialog is dismissed whether creation or the
        // conversation lookup fails; it is posted to the main handler because it touches the UI.
        Runnable showError = () -> {
            Toast.makeText(getActivity(), R.string.failed_to_resolve_conversation, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        };
        // searchQuery is sent along with the ids and is null if the field was never edited.
        new CreateChatRequest(idsArray, searchQuery).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result of CreateChatRequest is read as an Integer chat id.
                loadConversation((Integer) result);
            }

            public void loadConversation(Integer chatId) {
                // chat peer ids are offset by 2000000000
                new GetConversationsById(0, chatId + 2000000000).exec(new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        onConversationsLoaded((List<Conversation>) result);
                    }

                    public void onConversationsLoaded(List<Conversation> conversations) {
                        // Opening the chat is posted to the main handler; only the first returned
                        // conversation is used, and the loader dialog is dismissed after the
                        // fragment is shown.
                        getMainHandler().post(() -> openChat(conversations, dialog));
                    }

                    private void openChat(List<Conversation> conversations, LoaderDialog dialog) {
                        showFragment(ChatFragment.newInstance(conversations.get(0)));
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        getMainHandler().post(showError);
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getMainHandler().post(showError);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6013 matches the request code used by openUserSelector.
        if (requestCode == 6013 && resultCode == Activity.RESULT_OK) {
            // The selector returns the full chosen set under "ids". Because it was started with
            // the current ids, the result replaces selectedUsers rather than adding to it.
            Integer[] ids = data.getIntegerArrayListExtra("ids").toArray(new Integer[0]);
            // The profile fields are passed as one comma-joined string inside a single-element
            // array.
            new GetUsersRequest(ids, new String[]{"photo_100,verified,screen_name,sex,last_seen"}).exec(new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    onUsersLoaded((List<UserProfile>) result);
                }

                public void onUsersLoaded(List<UserProfile> users) {
                    // The list is assigned in the callback, then the redraw is posted to the main
                    // handler through postShowContent; on failure the previous users stay.
                    selectedUsers = users;
                    getMainHandler().post(() -> refresh());
                }

                private void refresh() {
                    postShowContent();
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected void loadData() {
        // Nothing is fetched up front; the list shows at once from in-memory state.
        showContent();
    }

    @Override
    public int getTitleRes() {
        return R.string.action_message;
    }

    private class SearchHolder extends RecyclerView.ViewHolder {
        EditText searchField;

        SearchHolder(ViewGroup viewGroup) {
            // The inflated layout's root view is itself the EditText.
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search, viewGroup, false));
            searchField = (EditText) itemView;
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        HeaderHolder(ViewGroup viewGroup) {
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gen_list_header, viewGroup, false));
            headerText = (TextView) itemView;
        }
    }

    private class AddUsersHolder extends RecyclerView.ViewHolder {
        AddUsersHolder(ViewGroup viewGroup) {
            super(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_add_users, viewGroup, false));
            // Tapping the row starts the user selector.
            itemView.setOnClickListener(this::openUserSelector);
        }

        private void openUserSelector(View v) {
            ArrayList<Integer> ids = new ArrayList<>();
            for (UserProfile profile : selectedUsers)
                ids.add(profile.getOwnerId());
            Bundle args = new Bundle();
            // The selector opens in multi-select mode for the current account, with the already
            // chosen ids passed in, and returns through onActivityResult with code 6013.
            args.putInt("user_id", AccountManager.getCurrentId());
            args.putBoolean("selectable_multi", true);
            args.putIntegerArrayList("ids", ids);
            FragmentWrapperActivity.start(Objects.requireNonNull(getActivity()), FriendSelectorScreen.class, args, 6013);
        }
    }
}
