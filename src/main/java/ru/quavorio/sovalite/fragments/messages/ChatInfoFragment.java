/*
 * Shows a chat conversation's details as one RecyclerView list: an editable title and avatar
 * header, a member counter, optional rows for chat settings, the invite link and adding users, one
 * row per member, and a leave row. onLoad fetches the conversation, then the extended chat info
 * with bot message access, then the member list with profiles, and only then calls onLoaded, so
 * the adapter sees a complete state. The adapter's getItemViewType, getItemCount and
 * getMemberOffset share one row layout and must be changed together. Long poll admin events update
 * members in place, and friends picked in FriendsFragment come back through onActivityResult and
 * are added one request at a time.
 */
package ru.quavorio.sovalite.fragments.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.FragmentWrapperActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.DataSync;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.extended.messages.MessagesChangeAccess;
import ru.quavorio.sovalite.core.api.extended.messages.MessagesGetChatInfoExtended;
import ru.quavorio.sovalite.core.api.extended.messages.MessagesGetDialogsExtended;
import ru.quavorio.sovalite.core.api.extended.messages.MessagesToggleAdmin;
import ru.quavorio.sovalite.core.api.extended.messages.MessagesUpdateChatFlags;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.databases.ChatNameHideDb;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.friends.FriendsFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.im.LongPoll;
import ru.quavorio.sovalite.im.api.ChatMember;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.MessagesAddChatUser;
import ru.quavorio.sovalite.im.api.MessagesEditChat;
import ru.quavorio.sovalite.im.api.MessagesGetConversationMembers;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.im.api.MessagesRemoveChatUser;
import ru.quavorio.sovalite.recycler.PaddingViewHolder;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.generic.VKArrayList;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.OnlineView;
import ru.quavorio.sovalite.view.menu.MenuBottomSheet;

public class ChatInfoFragment extends RecyclerLoaderFragment implements LongPoll.LongPollListener {
    private static final String EXTRA_PEERID = "peer_id";
    private static final String EXTRA_GROUPID = "group_id";
    /**
     * Request code passed to FragmentWrapperActivity.start for the friend picker; onActivityResult
     * acts only on results carrying this code.
     */
    private static final int REQUEST_ADD = 58203;

    /**
     * View types returned by Adapter.getItemViewType; onCreateViewHolder falls back to the header
     * for any value it does not list.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PADDER = 1;
    private static final int TYPE_LEAVE = 2;
    private static final int TYPE_COUNTER = 3;
    private static final int TYPE_ADD_USER = 4;
    private static final int TYPE_USER = 5;
    private static final int TYPE_MANAGE = 6;
    private static final int TYPE_LINK = 7;

    /**
     * Both ids are read from the arguments in onCreate and passed to every request; peerId is also
     * turned into the chat-local id by subtracting 2000000000.
     */
    int peerId;
    int groupId;
    /**
     * Read once in onCreate; when set, the header and member rows show a "#" number and a gradient
     * avatar instead of real names and photos.
     */
    private boolean isHideEnabled;
    /**
     * Null until the first successful load; while null the adapter reports no rows.
     */
    Conversation conversation;
    VKArrayList<ChatMember> members = new VKArrayList<>();
    /**
     * Maps a member id to whether that bot or community can read messages; replaced on each load
     * and updated after a successful access change.
     */
    SparseBooleanArray botAccess = new SparseBooleanArray();

    /**
     * Builds the fragment with the peer and group ids in its arguments; onCreate throws if the
     * arguments are missing, so this is the way to create it.
     */
    public static ChatInfoFragment create(int peerId, int groupId) {
        ChatInfoFragment chatInfoFragment = new ChatInfoFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_PEERID, peerId);
        args.putInt(EXTRA_GROUPID, groupId);
        chatInfoFragment.setArguments(args);
        return chatInfoFragment;
    }

    /**
     * Adapter position of the first member row: three fixed rows (header, padder, counter) plus
     * one for each optional row shown. For example, an owner who can see the invite link but not
     * invite gets 3 + 0 + 1 + 1 = 5, so member index 0 is at position 5.
     */
    private int getMemberOffset() {
        return 3 + (conversation.canInvite ? 1 : 0) + (conversation.canSeeInviteLink ? 1 : 0) + (conversation.ownerId == AccountsManager.getCurrentId() ? 1 : 0);
    }

    /**
     * Long poll callback: marks the member as admin and posts a change notification for each
     * member row, at getMemberOffset() + i, through the handler.
     */
    @Override
    public void onAdminAssigned(int peerId, int memberId) {
        if (conversation != null && conversation.peerId == peerId) {
            for (int i = 0; i < members.size(); i++) {
                ChatMember m = members.get(i);
                if (m.memberId == memberId)
                    m.isAdmin = true;
                if (recycler != null) {
                    // Position is computed now and captured by the lambda, so later changes to the
                    // offset do not move it.
                    int j = getMemberOffset() + i;
                    getHandler().post(() -> {
                        getAdapter().notifyItemChanged(j);
                    });
                }
            }
        }
    }

    /**
     * Mirror of onAdminAssigned that clears the admin flag and refreshes the member rows the same
     * way.
     */
    @Override
    public void onAdminDismissed(int peerId, int memberId) {
        if (conversation != null && conversation.peerId == peerId) {
            for (int i = 0; i < members.size(); i++) {
                ChatMember m = members.get(i);
                if (m.memberId == memberId)
                    m.isAdmin = false;
                if (recycler != null) {
                    int j = getMemberOffset() + i;
                    getHandler().post(() -> {
                        getAdapter().notifyItemChanged(j);
                    });
                }
            }
        }
    }

    /**
     * Header row holding the chat title field and avatar; its text and listeners are set in
     * onBindViewHolder.
     */
    class HeaderHolder extends RecyclerView.ViewHolder {
        private EditText title;
        private AvatarImageView avatar;

        HeaderHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_info_header, parent, false));
            title = itemView.findViewById(R.id.chat_header_title_edit);
            avatar = itemView.findViewById(R.id.chat_header_avatar);
        }
    }

    /**
     * Holder for rows with a fixed layout and no bound text; their click listeners are attached in
     * onBindViewHolder.
     */
    private class SimpleHolder extends RecyclerView.ViewHolder {
        SimpleHolder(@NonNull ViewGroup parent, @LayoutRes int layout) {
            super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }
    }

    private class CounterHolder extends RecyclerView.ViewHolder {
        TextView counter;

        CounterHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_info_counter, parent, false));
            counter = (TextView) itemView;
        }
    }

    /**
     * Member row: avatar, name with badges, online indicator (always hidden here) and kick button.
     */
    private class ChatMemberHolder extends RecyclerView.ViewHolder {
        public AvatarImageView avatar;
        public TextView name;
        public OnlineView online;
        public ImageView kick;

        ChatMemberHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_member_card, parent, false));
            avatar = itemView.findViewById(R.id.user_avatar);
            name = itemView.findViewById(R.id.user_name);
            online = itemView.findViewById(R.id.user_online);
            kick = itemView.findViewById(R.id.user_kick);
        }
    }

    /**
     * Builds the row list over conversation and members; positions follow the rules in
     * getItemViewType and getItemCount.
     */
    class Adapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_USER:
                    return new ChatMemberHolder(parent);
                case TYPE_ADD_USER:
                    return new SimpleHolder(parent, R.layout.chat_info_add);
                case TYPE_LEAVE:
                    return new SimpleHolder(parent, R.layout.chat_info_leave);
                case TYPE_COUNTER:
                    return new CounterHolder(parent);
                case TYPE_PADDER:
                    return new PaddingViewHolder(SVApp.dp(8));
                case TYPE_MANAGE:
                    return new SimpleHolder(parent, R.layout.chat_info_manage);
                case TYPE_LINK:
                    return new SimpleHolder(parent, R.layout.chat_info_link);
                default:
                    return new HeaderHolder(parent);
            }
        }

        /**
         * The header returns early; all other rows are handled by the switch on view type.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == TYPE_HEADER) {
                HeaderHolder headerHolder = (HeaderHolder) holder;
                // Hidden mode clears the image controller before setting a local gradient so a
                // pending remote image does not replace it.
                if (isHideEnabled) {
                    headerHolder.avatar.setController(null);
                    headerHolder.avatar.setImageDrawable(DrawableUtils.getAvatarGradient(conversation.peerId + SVApp.CHAT_HIDE_OFFSET));
                    // Shows the absolute value of peerId + CHAT_HIDE_OFFSET with a "#" prefix, the
                    // same number used for the gradient seed.
                    headerHolder.title.setText("#" + Math.abs(conversation.peerId + SVApp.CHAT_HIDE_OFFSET));
                } else
                {
                    headerHolder.avatar.setImageURI(conversation.photo200);
                    headerHolder.avatar.setCurrentAvatar(conversation);
                    headerHolder.title.setText(conversation.title);
                }
                // TYPE_NULL keeps the title from being edited when the user lacks canChangeInfo,
                // so the done action cannot fire from typed input.
                headerHolder.title.setInputType(conversation.canChangeInfo ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
                headerHolder.title.setImeOptions(EditorInfo.IME_ACTION_DONE);
                headerHolder.title.setOnEditorActionListener((view, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Sends the chat-local id: peer 2000000015 becomes chat 15. Success only
                        // shows a toast; the title already holds the new text.
                        new MessagesEditChat(peerId - 2000000000, headerHolder.title.getText().toString()).exec(new ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                getHandler().post(() -> Toast.makeText(getActivity(), R.string.edit_chat_title_success, Toast.LENGTH_SHORT).show());
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                            }
                        });
                        ((InputMethodManager) SVApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                });
                return;
            }

            switch (type) {
                case TYPE_COUNTER:
                    ((CounterHolder) holder).counter.setText(getString(R.string.members_count, String.valueOf(members.size())));
                    break;
                case TYPE_ADD_USER:
                    // Opens the friend list in multi-select mode; the chosen ids arrive in
                    // onActivityResult under REQUEST_ADD.
                    holder.itemView.setOnClickListener((v) -> {
                        Bundle args = new Bundle();
                        args.putBoolean("selectable_multi", true);
                        args.putInt("user_id", AccountsManager.getCurrentId());
                        FragmentWrapperActivity.start((Activity) recycler.getContext(), FriendsFragment.class, args, REQUEST_ADD);
                    });
                    break;
                case TYPE_LINK: {
                    holder.itemView.setOnClickListener((v) -> {
                        // Passes canChangeInviteLink so the link screen knows whether the link may
                        // be changed.
                        navigate(ChatLinkFragment.create(peerId, conversation.canChangeInviteLink));
                    });
                    break;
                }
                case TYPE_LEAVE: {
                    holder.itemView.setOnClickListener((v) -> {
                        // After confirmation, removes the current user from the chat and leaves
                        // the screen at once; the request result is not awaited.
                        new AlertDialog.Builder(Objects.requireNonNull(getActivity())).setMessage(R.string.chat_leave_sure).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                new MessagesRemoveChatUser(peerId - 2000000000, AccountsManager.getCurrentId()).exec();
                                getActivity().onBackPressed();
                            }).create().show();
                    });
                    break;
                }
                case TYPE_MANAGE: {
                    holder.itemView.setOnClickListener((v -> {
                        ProgressDialog pd = new ProgressDialog(getActivity());
                        pd.setMessage(getString(R.string.loading));
                        pd.show();
                        // Reads the current settings from the extended dialogs response before
                        // showing the settings dialog, with a progress dialog meanwhile.
                        new MessagesGetDialogsExtended().exec(new ApiCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                // Flags are taken from tabs[peerId].data.flags; a missing object
                                // at any step makes the chain fail here rather than fall back.
                                int flags = result.optJSONObject("tabs").optJSONObject(String.valueOf(conversation.peerId)).optJSONObject("data").optInt("flags");
                                // Each bit maps to one checkbox in dialog order: 1 invite, 8 edit,
                                // 4 pin, 16 add admins. For example, flags 9 checks the first two
                                // boxes.
                                boolean[] checked = new boolean[]{
                                        (flags & 1) > 0,
                                        (flags & 8) > 0,
                                        (flags & 4) > 0,
                                        (flags & 16) > 0
                                };
                                getHandler().post(() -> {
                                    pd.cancel();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.manage_chat)
                                            .setMultiChoiceItems(new String[]{
                                                    getString(R.string.only_admins_invite),
                                                    getString(R.string.only_admins_edit),
                                                    getString(R.string.only_admins_pin),
                                                    getString(R.string.admins_add_admins)
                                            }, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                                            .setPositiveButton(R.string.apply, (dialog, which) -> {
                                                // Rebuilds the mask from the boxes: only the first
                                                // and third checked gives 1 + 4 = 5.
                                                int newFlags = (checked[0] ? 1 : 0) + (checked[1] ? 8 : 0) + (checked[2] ? 4 : 0) + (checked[3] ? 16 : 0);
                                                new MessagesUpdateChatFlags(peerId, newFlags).exec(new ApiCallback<Void>() {
                                                    @Override
                                                    public void onSuccess(Void v) {
                                                        getHandler().post(pd::cancel);
                                                    }

                                                    @Override
                                                    public void onFailed(Exception e) {
                                                        e.printStackTrace();
                                                        getHandler().post(pd::cancel);
                                                    }
                                                });
                                            })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .create().show();
                                });
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                                getHandler().post(pd::cancel);
                            }
                        });
                    }));
                    break;
                }
                case TYPE_USER:
                    ChatMemberHolder memberHolder = (ChatMemberHolder) holder;
                    // Member index is the position minus the count of rows above the members.
                    final ChatMember chatMember = members.get(position - getMemberOffset());
                    // Profiles are put into ImCache in onLoad before the members list is filled,
                    // so the lookup normally finds them; otherwise an empty profile is used.
                    UserProfile user = getProfile(chatMember.memberId);
                    List<Drawable> drawables = new ArrayList<>();
                    DataSync.addDrawables(drawables, user.verified, user.userId);
                    // Admins get a star sized to the name text; the owner's star uses the contrast
                    // color, other admins the verified color.
                    if (chatMember.isAdmin) {
                        int size = (int) memberHolder.name.getTextSize();
                        Drawable vector = DrawableUtils.getVector(R.drawable.star_circle, size, size);
                        vector.setBounds(0, 0, size, size);
                        vector.setColorFilter(SVApp.getThemeColor(chatMember.isOwner ? R.attr.contrastColor : R.attr.verifiedMainColor), PorterDuff.Mode.SRC_IN);
                        drawables.add(vector);
                    }
                    if (isHideEnabled)
                    {
                        memberHolder.name.setText(DialogsFragment.createSpannable('#' + String.valueOf(Math.abs(user.userId + SVApp.CHAT_HIDE_OFFSET)), drawables));
                        memberHolder.avatar.setController(null);
                        memberHolder.avatar.setImageDrawable(DrawableUtils.getAvatarGradient(user.userId + SVApp.CHAT_HIDE_OFFSET));
                    } else {
                        memberHolder.name.setText(DialogsFragment.createSpannable(user.getName(), drawables));
                        memberHolder.avatar.setImageURI(user.photo200);
                        memberHolder.avatar.setCurrentAvatar(user);
                    }
                    // The kick button shows only when canKick is set; a successful removal reloads
                    // the whole list.
                    memberHolder.kick.setVisibility(chatMember.canKick ? View.VISIBLE : View.GONE);
                    memberHolder.kick.setOnClickListener((v) -> new MessagesRemoveChatUser(peerId - 2000000000, chatMember.memberId).exec(new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            getHandler().post(() -> reload());
                        }

                        @Override
                        public void onFailed(Exception e) {
                            e.printStackTrace();
                            getHandler().post(() -> Toast.makeText(recycler.getContext(), R.string.remove_user_error, Toast.LENGTH_SHORT).show());
                        }
                    }));
                    // Listeners below are set or cleared on every bind because holders are reused
                    // for other members.
                    memberHolder.online.setVisibility(View.GONE);
                    memberHolder.itemView.setOnClickListener((v) -> navigate(ProfileFragment.createFragment(user.getPeerId())));
                    // The long-press menu is only offered when the user can promote and the member
                    // is not the owner; otherwise the listener is cleared.
                    if (conversation.canPromote && !chatMember.isOwner) {
                        memberHolder.itemView.setOnLongClickListener((v) -> {
                            MenuBottomSheet sheet = new MenuBottomSheet(getActivity(), R.menu.chat_member_menu);
                            if (chatMember.isAdmin)
                                sheet.getMenu().findItem(R.id.promote).setTitle(R.string.demote_admin);
                            // Positive ids are users, so the message access item is kept only for
                            // negative ids (communities or bots).
                            if (chatMember.memberId > 0)
                                sheet.getMenu().removeItem(R.id.messages_access);
                            // Decided when the menu is built: with no entry for the member, access
                            // is granted; if already granted, the item title becomes revoke.
                            boolean toGrant = !botAccess.get(chatMember.memberId, false);
                            if (!toGrant && chatMember.memberId < 0)
                                sheet.getMenu().findItem(R.id.messages_access).setTitle(R.string.revoke_message_access);
                            sheet.setMenuListener((s) -> {
                                ProgressDialog pd = new ProgressDialog(getActivity());
                                pd.setMessage(getString(R.string.loading));
                                pd.show();
                                switch (s.getItemId()) {
                                    case R.id.promote:
                                        // Toggles admin status to the opposite of the current
                                        // flag; the flag itself changes only when the long poll
                                        // event arrives.
                                        new MessagesToggleAdmin(conversation.peerId, chatMember.memberId, !chatMember.isAdmin).exec(new ApiCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                                getHandler().post(pd::cancel);
                                            }

                                            @Override
                                            public void onFailed(Exception e) {
                                                e.printStackTrace();
                                                getHandler().post(pd::cancel);
                                            }
                                        });
                                        break;
                                    case R.id.messages_access:
                                        new MessagesChangeAccess(conversation.peerId, chatMember.memberId, toGrant).exec(new ApiCallback<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                                // Records the new access state locally so the next
                                                // menu shows the right action without reloading.
                                                botAccess.put(chatMember.memberId, toGrant);
                                                getHandler().post(pd::cancel);
                                            }

                                            @Override
                                            public void onFailed(Exception e) {
                                                e.printStackTrace();
                                                getHandler().post(pd::cancel);
                                            }
                                        });
                                        break;
                                }
                                return true;
                            }).show(getChildFragmentManager());
                            return true;
                        });
                    } else memberHolder.itemView.setOnLongClickListener(null);
                    break;
                default:
                    break;
            }
        }

        /**
         * Order matters: the two end rows are checked first, then the fixed rows 0 to 2, then the
         * optional rows after position 3 (settings for the owner, then link, then add), and
         * anything else is a member. With no optional rows and no members, five rows are header,
         * padder, counter, padder, leave.
         */
        @Override
        public int getItemViewType(int position) {
            // With no conversation there are no rows, so this only guards against stray calls.
            if (conversation == null)
                return TYPE_HEADER;

            if (position == 0) return TYPE_HEADER;
            else if (position == getItemCount() - 2 || position == 1) return TYPE_PADDER;
            else if (position == getItemCount() - 1) return TYPE_LEAVE;
            else if (position == 2) return TYPE_COUNTER;
            else if (position == 3 + (conversation.ownerId == AccountsManager.getCurrentId() ? 1 : 0) && conversation.canSeeInviteLink)
                return TYPE_LINK;
            else if (position == 3 + (conversation.ownerId == AccountsManager.getCurrentId() ? 1 : 0) + (conversation.canSeeInviteLink ? 1 : 0) && conversation.canInvite)
                return TYPE_ADD_USER;
            else if (position == 3 && conversation.ownerId == AccountsManager.getCurrentId())
                return TYPE_MANAGE;
            return TYPE_USER;
        }

        /**
         * Five fixed rows (header, two padders, counter, leave) plus each optional row shown plus
         * one per member; for example an owner with the link, no invite right and 10 members gives
         * 5 + 0 + 1 + 1 + 10 = 17.
         */
        @Override
        public int getItemCount() {
            if (conversation == null)
                return 0;

            return 5 + (conversation.canInvite ? 1 : 0) + (conversation.canSeeInviteLink ? 1 : 0) + (conversation.ownerId == AccountsManager.getCurrentId() ? 1 : 0) + members.size();
        }
    }

    /**
     * Reads the ids, decides hidden mode for this peer, and queues this fragment as a long poll
     * listener; onDestroy queues its removal.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null)
            throw new RuntimeException("Arguments is null!");

        peerId = args.getInt(EXTRA_PEERID);
        groupId = args.getInt(EXTRA_GROUPID);
        isHideEnabled = ChatNameHideDb.isHideEnabled(peerId);
        SVApp.queueLongPollListenerAdd(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SVApp.queueLongPollListenerRemove(this);
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new Adapter();
    }

    /**
     * Chains three requests: conversation by id, then extended chat info, then members. The member
     * fetch runs whether or not the chat info request succeeds, so a missing bot access map does
     * not block the list.
     */
    @Override
    protected void onLoad() {
        new MessagesGetConversationsById(groupId, peerId).exec(new ApiCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> result) {
                // Takes the first returned conversation as this chat's.
                conversation = result.get(0);
                // Deferred so it runs after botAccess is set, or after its failure; the fields
                // list sets which profile data is returned.
                Runnable runnable = () -> new MessagesGetConversationMembers(peerId, groupId, "screen_name,verified,photo_100,photo_200,sex,first_name_acc,last_name_acc")
                        .exec(new ApiCallback<MessagesGetConversationMembers.Result>() {
                            @Override
                            public void onSuccess(MessagesGetConversationMembers.Result result) {
                                // Profiles are cached before members are posted, because binding a
                                // member row looks its profile up in ImCache.
                                ImCache.addUserProfiles(result.userProfiles, ImCache.userProfiles);
                                ImCache.addUserProfiles(result.groupProfiles, ImCache.groupProfiles);
                                getHandler().post(() -> {
                                    // List changes and onLoaded run on the handler, so the adapter
                                    // never sees a half-filled members list.
                                    members.clear();
                                    members.addAll(result.members);
                                    onLoaded();
                                });
                            }

                            @Override
                            public void onFailed(Exception e) {
                                e.printStackTrace();
                                getHandler().post(() -> onError());
                            }
                        });

                new MessagesGetChatInfoExtended(peerId).exec(new ApiCallback<MessagesGetChatInfoExtended.Result>() {
                    @Override
                    public void onSuccess(MessagesGetChatInfoExtended.Result result) {
                        // Clears the old map, then replaces it with the one from the response.
                        botAccess.clear();
                        botAccess = result.botMessagesAccess;
                        runnable.run();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        runnable.run();
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(() -> onError());
            }
        });
    }

    /**
     * Handles the friend picker result: one add request per chosen id, run one after another so
     * each starts only after the previous one succeeds.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> ids = data.getIntegerArrayListExtra("ids");
            ProgressDialog pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.loading));
            pd.show();
            List<MessagesAddChatUser> requests = new ArrayList<>();
            for (int id : ids) {
                requests.add(new MessagesAddChatUser(peerId - 2000000000, id));
            }
            if (!requests.isEmpty()) {
                // The same callback object is reused for every request. For ids A, B, C, A runs
                // first, its success starts B, then C, and C's success finds the list empty and
                // reloads. Any failure stops the chain and shows an error toast.
                ApiCallback callback = new ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        if (requests.isEmpty())
                            getHandler().post(() -> {
                                pd.cancel();
                                reload();
                            });
                        else
                            requests.remove(0).exec(this);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                        getHandler().post(() -> {
                            pd.cancel();
                            Toast.makeText(recycler.getContext(), R.string.add_user_error, Toast.LENGTH_SHORT).show();
                        });
                    }
                };
                requests.remove(0).exec(callback);
            }
        }
    }

    /**
     * Finds a cached profile by member id. User profiles match directly, and community profiles
     * are stored with a positive id while members refer to them by the negative one, so member -42
     * matches profile 42. Returns an empty profile rather than null when nothing matches.
     */
    public UserProfile getProfile(int id) {
        for (int i = 0; i < ImCache.userProfiles.size(); i++) {
            UserProfile profile = ImCache.userProfiles.valueAt(i);
            if (profile.userId == id)
                return profile;
        }

        for (int i = 0; i < ImCache.groupProfiles.size(); i++) {
            UserProfile profile = ImCache.groupProfiles.valueAt(i);
            if (-profile.userId == id)
                return profile;
        }

        return new UserProfile();
    }

    @Override
    public int getTitleResId() {
        return R.string.conversation;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
