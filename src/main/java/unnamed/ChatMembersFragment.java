/*
 * Lists a conversation's members below header rows for the title, the member count and optional
 * permissions, invite-link and add-members actions, with footer rows for padding and leaving.
 * loadData chains three requests: the conversation, then its details holding write restrictions,
 * then the members, each started from the previous callback; UI updates are posted to the main
 * handler. The adapter derives every row type from position, the chat's capability flags and
 * whether the current account owns the chat, so headerCount, getItemCount and getItemViewType must
 * stay in agreement. Admin events received while registered with EventDispatcher update the loaded
 * members' isAdmin flags and refresh rows.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.VerifiedBadges;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.OnlineView;
import ru.quavorio.sovalite.view.recycler.PaddingViewHolder;
import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;

public class ChatMembersFragment extends RecyclerListFragment {
    private int peerId;
    private int groupId;
    /**
     * True when NameHideStore hides names for this peer; rows then show a '#' number and a
     * gradient avatar instead of the real title, name and photo.
     */
    private boolean isChat;

    /**
     * Null until the conversation request succeeds; until then getItemCount returns zero, so no
     * binding reads its fields.
     */
    private Conversation chat;

    private PagedList<MemberInfo> members = new PagedList<>();
    /**
     * Maps a member id to true when writing is restricted; missing ids read as false, meaning the
     * member can write.
     */
    private SparseBooleanArray writeRestricted = new SparseBooleanArray();

    public static ChatMembersFragment newInstance(int peerId, int groupId) {
        ChatMembersFragment fragment = new ChatMembersFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("peer_id", peerId);
        bundle.putInt("group_id", groupId);
        fragment.setArguments(bundle);
        return fragment;
    }

    // Number of rows shown above the first member.
    private int headerCount() {
        // Title, padding and header rows plus one per optional row. For example, an owner who can
        // invite but cannot see the link gets 3 + 1 + 0 + 1 = 5, so the first member sits at
        // position 5.
        return 3 + (chat.canInvite ? 1 : 0) + (chat.canSeeInviteLink ? 1 : 0) + (chat.ownerId == AccountManager.getCurrentId() ? 1 : 0);
    }

    @MethodAnnotation
    public void onAdminAssigned(FlagEvent.MaskedFlagEvent.FlagRemoveEvent event) {
        // event.flags is compared with the chat's peer id and event.messageId with each member id;
        // events for other chats are ignored.
        if (chat != null && chat.peerId == event.flags) {
            for (int i = 0; i < members.size(); i++) {
                MemberInfo member = members.get(i);
                if (member.memberId == event.messageId) {
                    member.isAdmin = true;
                }
                if (recyclerView != null) {
                    // The adapter position is the member index shifted past the header rows.
                    int index = headerCount() + i;
                    // Posted so the adapter change is notified on the main thread.
                    getMainHandler().post(() -> refreshAdminItem(index));
                }
            }
        }
    }

    private void refreshAdminItem(int index) {
        getAdapter().notifyItemChanged(index);
    }

    @MethodAnnotation
    public void onAdminDismissed(FlagEvent.MaskedFlagEvent.FlagMaskEvent event) {
        // Counterpart of onAdminAssigned: clears isAdmin for the matching member and refreshes
        // rows the same way.
        if (chat != null && chat.peerId == event.flags) {
            for (int i = 0; i < members.size(); i++) {
                MemberInfo member = members.get(i);
                if (member.memberId == event.messageId) {
                    member.isAdmin = false;
                }
                if (recyclerView != null) {
                    int index = headerCount() + i;
                    getMainHandler().post(() -> refreshDismissedItem(index));
                }
            }
        }
    }

    private void refreshDismissedItem(int index) {
        getAdapter().notifyItemChanged(index);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("Arguments is null!");
        }
        peerId = args.getInt("peer_id");
        groupId = args.getInt("group_id");
        // Read once here and then used by every bind of the title and member rows.
        isChat = NameHideStore.isNameHidden(peerId);
        // Registering here and unregistering in onDestroy limits admin events to the fragment's
        // lifetime.
        EventDispatcher.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventDispatcher.unregister(this);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new MembersAdapter();
    }

    @Override
    protected void loadData() {
        // First step of the chain; each later request starts only from the previous request's
        // callback.
        new GetConversationsById(groupId, peerId).exec(new ApiCallback<List<Conversation>>() {
            void applyConversation(List<Conversation> res) {
                // Only the first conversation in the result is used.
                chat = res.get(0);
                Runnable next = this::loadMembers;
                new GetChatDetailsRequest(peerId).exec(new ApiCallback<GetChatDetailsRequest.ChatDetails>() {
                    void applyChatDetails(GetChatDetailsRequest.ChatDetails details) {
                        writeRestricted.clear();
                        // The old map is replaced by the one from the details, not merged with it.
                        writeRestricted = details.accessIds;
                        next.run();
                    }

                    @Override
                    public void onSuccess(GetChatDetailsRequest.ChatDetails result) {
                        applyChatDetails(result);
                    }

                    @Override
                    public void onFailed(Exception exc) {
                        exc.printStackTrace();
                        // When the details fail, members still load, and the previous write
                        // restrictions are kept.
                        next.run();
                    }
                });
            }

            private void loadMembers() {
                // The field list sets which profile fields arrive for the cached users and groups
                // that getProfile later reads.
                new GetConversationMembers(peerId, groupId, "screen_name,verified,photo_100,photo_200,sex,first_name_acc,last_name_acc").exec(new ApiCallback<GetConversationMembers.MembersResult>() {
                    public void applyMembers(GetConversationMembers.MembersResult response) {
                        // Profiles and groups are cached before the list is replaced, so binding
                        // through getProfile can find them.
                        ImCache.putUsers(response.profiles, ImCache.userCache);
                        ImCache.putUsers(response.groups, ImCache.groupCache);
                        getMainHandler().post(() -> {
                            // The list is replaced on the main thread just before showContent.
                            members.clear();
                            members.addAll(response.members);
                            ChatMembersFragment.this.showContent();
                        });
                    }

                    @Override
                    public void onSuccess(GetConversationMembers.MembersResult result) {
                        applyMembers(result);
                    }

                    @Override
                    public void onFailed(Exception exc) {
                        exc.printStackTrace();
                        getMainHandler().post(ChatMembersFragment.this::showError);
                    }
                });
            }

            @Override
            public void onSuccess(List<Conversation> result) {
                applyConversation(result);
            }

            @Override
            public void onFailed(Exception exc) {
                exc.printStackTrace();
                getMainHandler().post(ChatMembersFragment.this::showError);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 58203 is the request code that onAddUsersClicked passes when it opens the friend
        // selector.
        if (requestCode == 58203 && resultCode == Activity.RESULT_OK) {
            List<Integer> ids = data.getIntegerArrayListExtra("ids");
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            List<AddChatUserRequest> requests = new ArrayList<>();
            for (int id : ids) {
                requests.add(new AddChatUserRequest(peerId - 2000000000, id));
            }
            // Requests run one at a time: each success removes the next request and runs it with
            // the same callback. With ids [a, b], a runs here, b runs from a's onSuccess, and b's
            // onSuccess finds the list empty and finishes. The first failure stops the chain and
            // shows an error.
            if (!requests.isEmpty()) {
                ApiCallback callback = new ApiCallback() {
                    private void showImportError(ProgressDialog progress) {
                        progress.cancel();
                        Toast.makeText(recyclerView.getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                    }

                    private void finishImport(ProgressDialog progress) {
                        progress.cancel();
                        // Reloads the whole list so the added members appear.
                        refresh();
                    }

                    @Override
                    public void onSuccess(Object result) {
                        if (requests.isEmpty()) {
                            getMainHandler().post(() -> finishImport(progressDialog));
                        } else {
                            requests.remove(0).exec(this);
                        }
                    }

                    @Override
                    public void onFailed(Exception exc) {
                        exc.printStackTrace();
                        getMainHandler().post(() -> showImportError(progressDialog));
                    }
                };
                requests.remove(0).exec(callback);
            }
        }
    }

    /**
     * The user cache wins over the group cache for the same id; an unknown id yields an empty
     * UserProfile rather than null, so binding can still read its fields.
     */
    public UserProfile getProfile(int id) {
        UserProfile profile = ImCache.userCache.get(id);
        if (profile != null) {
            return profile;
        }
        profile = ImCache.groupCache.get(id);
        if (profile != null) {
            return profile;
        }
        return new UserProfile();
    }

    @Override
    public int getTitleRes() {
        return R.string.members;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    private class PlaceholderHolder extends RecyclerView.ViewHolder {
        PlaceholderHolder(ViewGroup parent, int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        HeaderHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.gen_list_header, parent, false));
            headerText = (TextView) itemView;
        }
    }

    private class UserHolder extends RecyclerView.ViewHolder {
        public AvatarImageView avatarView;
        public TextView nameView;
        public OnlineView onlineView;
        public ImageView removeButton;

        UserHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_friend, parent, false));
            avatarView = itemView.findViewById(R.id.friend_avatar);
            nameView = itemView.findViewById(R.id.friend_name);
            onlineView = itemView.findViewById(R.id.friend_online);
            removeButton = itemView.findViewById(R.id.friend_remove);
        }
    }

    private class TitleEditHolder extends RecyclerView.ViewHolder {
        private EditText titleInput;
        private AvatarImageView titleAvatar;

        TitleEditHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_edit, parent, false));
            titleInput = itemView.findViewById(R.id.et_input);
            titleAvatar = itemView.findViewById(R.id.et_avatar);
        }
    }

    private class MembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View types: 0 title editor (the default branch), 1 padding, 2 leave, 3 member count
            // header, 4 add members, 5 member, 6 permissions, 7 invite link settings.
            switch (viewType) {
                case 1:
                    return new PaddingViewHolder(SVApp.dpToPx(8.0F));
                case 2:
                    return new PlaceholderHolder(parent, R.layout.rec_leave_gc);
                case 3:
                    return new HeaderHolder(parent);
                case 4:
                    return new PlaceholderHolder(parent, R.layout.rec_add_gc);
                case 5:
                    return new UserHolder(parent);
                case 6:
                    return new PlaceholderHolder(parent, R.layout.rec_permissions_gc);
                case 7:
                    return new PlaceholderHolder(parent, R.layout.rec_invite_link_gc);
                default:
                    return new TitleEditHolder(parent);
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 0:
                    TitleEditHolder editHolder = (TitleEditHolder) holder;
                    // With hidden names, the title is '#' plus the absolute value of peerId +
                    // sessionId, and the gradient is seeded by the same sum.
                    if (isChat) {
                        editHolder.titleAvatar.setController(null);
                        editHolder.titleAvatar.setImageDrawable(DrawableUtils.roundedGradient(chat.peerId + SVApp.sessionId));
                        editHolder.titleInput.setText("#" + Math.abs(chat.peerId + SVApp.sessionId));
                    } else {
                        editHolder.titleAvatar.setImageURI(chat.photo200);
                        editHolder.titleAvatar.setCurrentAvatar(chat);
                        editHolder.titleInput.setText(chat.title);
                    }
                    // TYPE_NULL makes the field non-editable when the account cannot change chat
                    // info.
                    editHolder.titleInput.setInputType(chat.canChangeInfo ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
                    editHolder.titleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    editHolder.titleInput.setOnEditorActionListener((view, actionId, event) -> onTitleAction(editHolder, view, actionId, event));
                    break;
                case 2:
                    holder.itemView.setOnClickListener(this::onLeaveClicked);
                    break;
                case 3:
                    HeaderHolder headerHolder = (HeaderHolder) holder;
                    // Counts only the loaded members, not header or footer rows.
                    headerHolder.headerText.setText(getString(R.string.members_count, String.valueOf(members.size())));
                    break;
                case 4:
                    holder.itemView.setOnClickListener(this::onAddUsersClicked);
                    break;
                case 5:
                    UserHolder userHolder = (UserHolder) holder;
                    // Subtracting headerCount maps the adapter position back to an index in
                    // members.
                    MemberInfo member = members.get(position - headerCount());
                    UserProfile profile = getProfile(member.memberId);
                    List<Drawable> drawables = new ArrayList<>();
                    VerifiedBadges.addBadgeDrawables(drawables, profile.verified, profile.id);
                    if (member.isAdmin) {
                        // The admin badge is sized to the name's text height and tinted red for
                        // the owner and green for other admins.
                        int size = (int) userHolder.nameView.getTextSize();
                        Drawable icon = DrawableUtils.getCachedVector(R.drawable.ic_admin_badge, size, size);
                        icon.setBounds(0, 0, size, size);
                        icon.setColorFilter(SVApp.resolveColor(member.isOwner ? R.attr.colorRed : R.attr.colorGreen), PorterDuff.Mode.SRC_IN);
                        drawables.add(icon);
                    }
                    if (isChat) {
                        userHolder.nameView.setText(DialogsHelper.buildTextWithIcons("#" + Math.abs(profile.id + SVApp.sessionId), drawables));
                        userHolder.avatarView.setController(null);
                        userHolder.avatarView.setImageDrawable(DrawableUtils.roundedGradient(profile.id + SVApp.sessionId));
                    } else {
                        userHolder.nameView.setText(DialogsHelper.buildTextWithIcons(profile.getFullName(), drawables));
                        userHolder.avatarView.setImageURI(profile.photo200);
                        userHolder.avatarView.setCurrentAvatar(profile);
                    }
                    // The remove button appears only for members with canKick.
                    userHolder.removeButton.setVisibility(member.canKick ? View.VISIBLE : View.GONE);
                    userHolder.removeButton.setOnClickListener(view -> onKickClicked(member.memberId, view));
                    userHolder.onlineView.setVisibility(View.GONE);
                    userHolder.itemView.setOnClickListener(view -> onUserClicked(profile, view));
                    // Long press offers admin and access actions only when the chat allows
                    // promoting users and the member is not the owner; otherwise the listener is
                    // cleared, because recycled holders would keep an earlier row's listener.
                    if (chat.canPromoteUsers && !member.isOwner) {
                        userHolder.itemView.setOnLongClickListener(view -> onUserLongClicked(member, view));
                    } else {
                        userHolder.itemView.setOnLongClickListener(null);
                    }
                    break;
                case 6:
                    holder.itemView.setOnClickListener(this::onPermissionsClicked);
                    break;
                case 7:
                    holder.itemView.setOnClickListener(this::onSettingsClicked);
                    break;
            }
        }

        /**
         * On Done, saves the typed title and hides the keyboard without waiting for the result; a
         * failure is only logged. Other actions return false and get default handling.
         */
        private boolean onTitleAction(TitleEditHolder holder, TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                new EditChatRequest(peerId - 2000000000, holder.titleInput.getText().toString()).exec(new ApiCallback<Void>() {
                    public void onTitleSaved(Void response) {
                        getMainHandler().post(() -> Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show());
                    }

                    @Override
                    public void onSuccess(Void result) {
                        onTitleSaved(result);
                    }

                    @Override
                    public void onFailed(Exception exc) {
                        exc.printStackTrace();
                    }
                });

                InputMethodManager imm = (InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                return true;
            }
            return false;
        }

        private void onLeaveClicked(View view) {
            new AlertDialog.Builder(Objects.requireNonNull(getActivity()))
                    .setMessage(R.string.leave_group_confirm)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, this::leaveChat)
                    .create().show();
        }

        private void leaveChat(DialogInterface dialog, int which) {
            new RemoveChatUser(peerId - 2000000000, AccountManager.getCurrentId()).exec();
            // Goes back at once; the removal request runs without a callback.
            getActivity().onBackPressed();
        }

        private void onSettingsClicked(View view) {
            showFragment(PeerSettingsFragment.newInstance(peerId, chat.canChangeInviteLink));
        }

        private void onPermissionsClicked(View view) {
            if (getActivity() == null) {
                return;
            }
            // The loader stays shown until the flags request ends, either by opening the dialog or
            // by failing.
            final LoaderDialog loader = new LoaderDialog(getActivity(), getActivity().findViewById(R.id.fullscreen_wrapper));
            loader.show();
            new ImStartRequest(peerId).exec(new ApiCallback<ImStartRequest.StartResult>() {
                private void showPermissionsDialog(LoaderDialog loader, boolean[] flags) {
                    loader.dismiss();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.permissions)
                            .setMultiChoiceItems(new String[]{
                                    getString(R.string.edit_messages),
                                    getString(R.string.allow_mention_all),
                                    getString(R.string.can_invite),
                                    getString(R.string.leave_group)
                            }, flags, (dialog, which, isChecked) -> setFlagChecked(flags, dialog, which, isChecked))
                            .setPositiveButton(R.string.ok, (dialog, which) -> saveFlags(flags, loader, dialog, which))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create().show();
                }

                void applyStart(ImStartRequest.StartResult result) {
                    int flags = result.flags;
                    // Bit masks map to checkbox order: 1 edit messages, 8 mention all, 4 can
                    // invite, 16 leave group. For example, flags 12 checks the second and third
                    // boxes.
                    boolean[] cbs = {(flags & 1) > 0, (flags & 8) > 0, (flags & 4) > 0, (flags & 16) > 0};
                    getMainHandler().post(() -> showPermissionsDialog(loader, cbs));
                }

                @Override
                public void onSuccess(ImStartRequest.StartResult result) {
                    applyStart(result);
                }

                private void saveFlags(boolean[] cbs, final LoaderDialog loader, DialogInterface dialog, int which) {
                    // Rebuilds the mask from the same bit for each checkbox, so checking only the
                    // first and last boxes sends 1 + 16 = 17.
                    new UpdateFlags(peerId, (cbs[0] ? 1 : 0) + (cbs[1] ? 8 : 0) + (cbs[2] ? 4 : 0) + (cbs[3] ? 16 : 0)).exec(new ApiCallback<Void>() {
                        public void onFlagsSaved(Void response) {
                            getMainHandler().post(loader::dismiss);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            onFlagsSaved(result);
                        }

                        @Override
                        public void onFailed(Exception exc) {
                            exc.printStackTrace();
                            getMainHandler().post(loader::dismiss);
                        }
                    });
                }

                private void setFlagChecked(boolean[] cbs, DialogInterface dialog, int which, boolean isChecked) {
                    // Edits the array the dialog was built with, so saveFlags reads the latest
                    // choices.
                    cbs[which] = isChecked;
                }

                @Override
                public void onFailed(Exception exc) {
                    exc.printStackTrace();
                    getMainHandler().post(loader::dismiss);
                }
            });
        }

        private void onAddUsersClicked(View view) {
            Bundle args = new Bundle();
            args.putBoolean("selectable_multi", true);
            args.putInt("user_id", AccountManager.getCurrentId());
            // Request code 58203 links this launch to the handler in onActivityResult.
            FragmentWrapperActivity.start((Activity) recyclerView.getContext(), FriendSelectorScreen.class, args, 58203);
        }

        private void onKickClicked(int memberId, View view) {
            new RemoveChatUser(peerId - 2000000000, memberId).exec(new ApiCallback() {
                private void showKickError() {
                    Toast.makeText(recyclerView.getContext(), R.string.remove_user_error, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(Object result) {
                    // Reloads the list after a kick rather than removing the row locally.
                    getMainHandler().post(ChatMembersFragment.this::refresh);
                }

                @Override
                public void onFailed(Exception exc) {
                    exc.printStackTrace();
                    getMainHandler().post(this::showKickError);
                }
            });
        }

        private void onUserClicked(UserProfile profile, View view) {
            showFragment(ProfileFragment.newInstance(profile.getOwnerId()));
        }

        private boolean onUserLongClicked(MemberInfo member, View view) {
            List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
            items.add(member.isAdmin ? new ActionSheetDialog.ActionSheetItem(R.id.menu_admin, R.string.dismiss_admin, true)
                    : new ActionSheetDialog.ActionSheetItem(R.id.menu_admin, R.string.make_admin));
            // An absent entry means the member can write.
            boolean canWrite = !writeRestricted.get(member.memberId, false);
            // The write-access option is offered only for negative member ids.
            if (member.memberId < 0) {
                items.add(canWrite ? new ActionSheetDialog.ActionSheetItem(R.id.menu_access, R.string.can_write, true)
                        : new ActionSheetDialog.ActionSheetItem(R.id.menu_access, R.string.cannot_write));
            }
            UiHelper.createActionSheet(getActivity()).setItems(items)
                    .setClickListener(item -> onActionSelected(member, canWrite, item)).present();
            return true;
        }

        private boolean onActionSelected(MemberInfo member, boolean canWrite, ActionSheetDialog.ActionSheetItem item) {
            if (getActivity() == null) {
                return false;
            }
            final LoaderDialog loader = new LoaderDialog(getActivity(), getActivity().findViewById(R.id.fullscreen_wrapper));
            loader.show();
            switch (item.value) {
                case R.id.menu_admin:
                    // Requests the opposite of the current admin state; within this fragment,
                    // isAdmin changes only through the admin events handled above.
                    new ToggleAdminRequest(chat.peerId, member.memberId, !member.isAdmin).exec(new ApiCallback<Void>() {
                        public void onAdminToggled(Void response) {
                            getMainHandler().post(loader::dismiss);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            onAdminToggled(result);
                        }

                        @Override
                        public void onFailed(Exception exc) {
                            exc.printStackTrace();
                            getMainHandler().post(loader::dismiss);
                        }
                    });
                    return true;
                case R.id.menu_access:
                    new ChangeAccessRequest(chat.peerId, member.memberId, canWrite).exec(new ApiCallback<Void>() {
                        public void onAccessChanged(Void response) {
                            // Stores the old canWrite as the new restricted flag, so the next long
                            // press offers the opposite option.
                            writeRestricted.put(member.memberId, canWrite);
                            getMainHandler().post(loader::dismiss);
                        }

                        @Override
                        public void onSuccess(Void result) {
                            onAccessChanged(result);
                        }

                        @Override
                        public void onFailed(Exception exc) {
                            exc.printStackTrace();
                            getMainHandler().post(loader::dismiss);
                        }
                    });
                    return true;
            }
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            if (chat == null) {
                return 0;
            }

            // Top to bottom: title 0, padding 1, header 2, then the optional permissions (owner
            // only), invite link and add members rows, then members, padding at count-2 and leave
            // at count-1. For example, an owner with link and invite rights and 2 members has 10
            // rows: 3 permissions, 4 link, 5 add, 6-7 members, 8 padding, 9 leave.
            if (position == 0) {
                return 0;
            } else if (position == (getItemCount() - 2) || position == 1) {
                return 1;
            } else if (position == (getItemCount() - 1)) {
                return 2;
            } else if (position == 2) {
                return 3;
            } else if (position == (3 + (chat.ownerId == AccountManager.getCurrentId() ? 1 : 0)) && chat.canSeeInviteLink) {
                return 7;
            } else if (position == (3 + (chat.ownerId == AccountManager.getCurrentId() ? 1 : 0) + (chat.canSeeInviteLink ? 1 : 0)) && chat.canInvite) {
                return 4;
            } else if (position == 3 && chat.ownerId == AccountManager.getCurrentId()) {
                return 6;
            }
            return 5;
        }

        @Override
        public int getItemCount() {
            if (chat == null) {
                return 0;
            }

            // Five fixed rows (title, two paddings, header, leave) plus one per optional row plus
            // the members; this must match headerCount and getItemViewType.
            return 5 + (chat.canSeeInviteLink ? 1 : 0) + (chat.canInvite ? 1 : 0) + (chat.ownerId == AccountManager.getCurrentId() ? 1 : 0) + members.size();
        }
    }
}
