/*
 * Renders a forwarded message inside a chat bubble: sender name and avatar, relative date, text,
 * and any nested attachments built one depth level deeper into the same holder. Tapping the avatar
 * opens the sender's profile. Tapping the open button loads the original conversation and asks it
 * to load this message. Only messageId is written to a Parcel, so a restored instance has no
 * Message2 until one is assigned.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

public class ForwardedMessageAttachment extends Attachment implements AttachmentRenderer {
    public int messageId;
    public Message2 message;
    /**
     * Nesting level of this forwarded message; bindView passes depth + 1 to the attachments it
     * builds inside it.
     */
    public int depth;
    public boolean collapsed;

    public ForwardedMessageAttachment(Message2 msg) {
        messageId = msg.id;
        message = msg;
    }

    public ForwardedMessageAttachment setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        return this;
    }

    /**
     * Leaves message null. bindView reads message throughout, so message must be assigned before
     * such an instance is bound.
     */
    public ForwardedMessageAttachment(int msgId) {
        messageId = msgId;
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getResources().getString(R.string.forwarded_message);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
    }

    protected ForwardedMessageAttachment(Parcel in) {
        super(in);
        messageId = in.readInt();
    }

    public static final Parcelable.Creator<ForwardedMessageAttachment> CREATOR = new Parcelable.Creator<ForwardedMessageAttachment>() {
        @Override
        public ForwardedMessageAttachment createFromParcel(Parcel in) {
            return new ForwardedMessageAttachment(in);
        }

        @Override
        public ForwardedMessageAttachment[] newArray(int size) {
            return new ForwardedMessageAttachment[size];
        }
    };

    @Override
    public View createView(ViewGroup parent, boolean isForState, boolean isDialog) {
        // isForState picks the chat layout variant; isDialog does not affect the result.
        return LayoutInflater.from(parent.getContext()).inflate(isForState ? R.layout.view_fwd_msg_chat : R.layout.view_fwd_msg, parent, false);
    }

    @Override
    public boolean isFullWidth() {
        return false;
    }

    @Override
    public void bindView(AttachmentHolder holder, boolean isOut, View view) {
        // Each lookup picks the _out or plain id by isOut, so one binding serves both incoming and
        // outgoing layouts, each with its matching text colour attribute.
        ImageView expandBtn = view.findViewById(isOut ? R.id.fwd_msg_expand_btn_out : R.id.fwd_msg_expand_btn);
        expandBtn.setSelected(isOut);
        expandBtn.setColorFilter(SVApp.resolveColor(isOut ? R.attr.textColorOut : R.attr.textColorIn));
        TextView nameView = view.findViewById(isOut ? R.id.fwd_msg_name_out : R.id.fwd_msg_name);
        nameView.setSelected(isOut);
        nameView.setTextColor(SVApp.resolveColor(isOut ? R.attr.textColorOut : R.attr.textColorIn));
        UserProfile user = ImCache.getCachedUser(message.fromId);
        // A sender missing from the cache is shown through an empty UserProfile, so the name,
        // avatar and profile click still have an object to read.
        if (user == null) {
            user = new UserProfile();
        }
        boolean isHidden = NameHideStore.isNameHidden(message.peerId);
        // With the name hidden, the user id offset by the session id is shown as a number: id 5
        // and sessionId 3 give "#8". The same sum seeds the gradient avatar below.
        nameView.setText(isHidden ? "#" + Math.abs(user.id + SVApp.sessionId) : user.getFullName());
        TextView dateView = view.findViewById(isOut ? R.id.fwd_msg_date_out : R.id.fwd_msg_date);
        dateView.setText(SVApp.formatRelativeDate(message.date * 1000L, view.getContext()));
        TextView msgText = view.findViewById(isOut ? R.id.fwd_msg_text_out : R.id.fwd_msg_text);
        msgText.setText(message.getDisplayText());
        msgText.setTextColor(SVApp.resolveColor(isOut ? 2130968965 : R.attr.textColorGray));
        SimpleDraweeView avatar = view.findViewById(R.id.fwd_msg_avatar);
        UserProfile finalUser = user;
        avatar.setOnClickListener(v -> openOwnerProfile(finalUser, view, v));
        if (isHidden) {
            // Clearing the controller detaches any image request before the gradient drawable is
            // set.
            avatar.setController(null);
            avatar.setImageDrawable(DrawableUtils.roundedGradient(user.id + SVApp.sessionId));
        } else {
            avatar.setImageURI(user.photo100);
        }
        LinearLayout content = view.findViewById(R.id.fwd_msg_content);
        // The container is cleared into the holder's view pool before nested attachments are built into it.
        holder.releaseView(content);
        boolean hasAttachments = AttachmentsLayouts.buildAttachmentsAt(holder, message, isOut, message.attachments, content, depth + 1);
        // Without nested attachments the container becomes INVISIBLE and keeps its space. The text
        // is hidden only when there are attachments and the text is empty.
        content.setVisibility(hasAttachments ? View.VISIBLE : View.INVISIBLE);
        msgText.setVisibility(hasAttachments && message.text.isEmpty() ? View.GONE : View.VISIBLE);
        AppCompatImageView openMessages = view.findViewById(R.id.fwd_msg_open_button);
        openMessages.setSelected(isOut);
        openMessages.setImageTintList(ColorStateList.valueOf(SVApp.resolveColor(isOut ? 2130968965 : R.attr.textColorGray)));
        openMessages.setOnClickListener(v -> openForwardedMessages(v));
        // The open button appears only for a non-zero message id, the id the chat is asked to
        // load.
        openMessages.setVisibility(message.id != 0 ? View.VISIBLE : View.GONE);
    }

    private static void openOwnerProfile(UserProfile owner, View view, View v) {
        ProfileFragment profile = new ProfileFragment();
        Bundle args = new Bundle();
        // Groups are addressed by a negative owner id, so a group with id 42 is passed as -42.
        args.putInt("owner_id", owner.isGroup ? -owner.id : owner.id);
        profile.setArguments(args);
        ((MainActivity2) view.getContext()).showFragment(profile);
    }

    private void openForwardedMessages(View view) {
        // The conversation lookup runs asynchronously. Its result is posted to the main handler,
        // which shows a chat for the first returned conversation loading this message's id.
        // Failures are only printed.
        new GetConversationsById(ImCache.dbSuffix, message.peerId)
                .exec(new ApiCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        onLoaded((List<Conversation>) o);
                    }

                    private void openConversation(View view, List<Conversation> conversations) {
                        ((MainActivity2) view.getContext()).showFragment(ChatFragment.newInstance(conversations.get(0))
                                .withOnLoadMessage(message.id));
                    }

                    public void onLoaded(List<Conversation> conversations) {
                        UiHelper.mainHandler.post(() -> openConversation(view, conversations));
                    }

                    @Override
                    public void onFailed(Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getKey() {
        return null;
    }
}
