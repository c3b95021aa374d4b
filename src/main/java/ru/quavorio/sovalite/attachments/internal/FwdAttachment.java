/*
 * Renders a forwarded message inside a chat bubble and lets the user jump to its sender's profile
 * or to the original message. Only the message id survives parcelling. The chat fragment, the root
 * and message items and the nesting level must be assigned by the caller before bind runs, since
 * bind reads all of them. bind fills the header, then returns old nested views to the activity's
 * pool and binds the forwarded message's own attachments one level deeper, which is how forwards
 * inside forwards nest.
 */
package ru.quavorio.sovalite.attachments.internal;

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

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.RecyclableAttachment;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.databases.ImCache;
import ru.quavorio.sovalite.fragments.messages.ChatFragment;
import ru.quavorio.sovalite.fragments.profiles.ProfileFragment;
import ru.quavorio.sovalite.im.api.Conversation;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.api.MessagesGetConversationsById;
import ru.quavorio.sovalite.utils.general.ChatUtils;
import ru.quavorio.sovalite.utils.general.DrawableUtils;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class FwdAttachment extends Attachment implements RecyclableAttachment {
    public int mid;
    /**
     * Set by the caller, bind uses it for sender profiles, the hide setting, the hosting activity
     * and nested attachment binding.
     */
    public ChatFragment cf;
    public ChatFragment.MessageItem rootItem, messageItem;
    /**
     * Nesting depth of this forward, and its own attachments are bound at level + 1.
     */
    public int level;

    public FwdAttachment(Message msg) {
        mid = msg.id;
    }

    public FwdAttachment(int mid) {
        this.mid = mid;
    }

    protected FwdAttachment(Parcel in) {
        super(in);
        mid = in.readInt();
    }

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getResources().getString(R.string.message);
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return null;
    }

    @Override
    public String imSerialize() {
        return null; // can't be serialized
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(mid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public View createView(ViewGroup parent, boolean outgoing, boolean longClick) {
        // Outgoing bubbles get their own layout, and longClick is not used here.
        return LayoutInflater.from(parent.getContext()).inflate(outgoing ? R.layout.message_forward_out : R.layout.message_forward, parent, false);
    }

    @Override
    public void bind(View view, boolean selected) {
        Message msg = messageItem.msg;
        ImageView line = view.findViewById(R.id.fwd_line);
        line.setSelected(selected);
        // A selected bubble tints the line with the outgoing selection color, the same mapping the
        // name color uses below.
        line.setColorFilter(SVApp.getThemeColor(selected ? R.attr.imSelectionColorOut : R.attr.imSelectionColor));

        TextView name = view.findViewById(R.id.tv_fwd_name);
        name.setSelected(selected);
        name.setTextColor(SVApp.getThemeColor(!selected ? R.attr.imSelectionColor : R.attr.imSelectionColorOut));

        UserProfile prof = cf.getProfile(msg.fromId);
        // An unknown sender gets an empty profile so the name, avatar and click handler still have
        // an object to read.
        if (prof == null) {
            prof = new UserProfile();
        }
        boolean hide = cf.isHideEnabled();

        // With hiding on, the name becomes "#" plus the absolute value of the user id shifted by
        // CHAT_HIDE_OFFSET, and the avatar below draws a gradient from the same shifted id, so one
        // sender always gets the same label and gradient.
        name.setText(hide ? ("#" + Math.abs(prof.userId + SVApp.CHAT_HIDE_OFFSET)) : prof.getName());

        TextView time = view.findViewById(R.id.tv_fwd_time);
        // Message dates are in seconds, and multiplying by 1000 gives the milliseconds the
        // formatter takes, e.g. 1700 becomes 1700000.
        time.setText(SVApp.formatPostDate(msg.date * 1000L, view.getContext()));

        TextView text = view.findViewById(R.id.tv_fwd_text);
        text.setText(msg.getParsedText());

        SimpleDraweeView avatar = view.findViewById(R.id.iv_fwd_avatar);
        UserProfile finalUserProfile = prof;
        avatar.setOnClickListener(v -> {
            ProfileFragment fragment = new ProfileFragment();
            Bundle args = new Bundle();
            // Groups are addressed by a negative owner id, so group 42 opens with owner_id -42.
            args.putInt("owner_id", finalUserProfile.isGroup ? -finalUserProfile.userId : finalUserProfile.userId);
            fragment.setArguments(args);
            ((ContainerActivity) view.getContext()).navigate(fragment);
        });

        if (hide) {
            // Clearing the Fresco controller before setting a plain drawable keeps an earlier
            // image request from replacing the gradient.
            avatar.setController(null);
            avatar.setImageDrawable(DrawableUtils.getAvatarGradient(prof.userId + SVApp.CHAT_HIDE_OFFSET));
        } else {
            avatar.setImageURI(prof.photo100);
        }

        LinearLayout layout = view.findViewById(R.id.ll_fwd_attaches);
        ((ContainerActivity) cf.getActivity()).recyclableAttachmentViewsPool.recycleAll(layout);

        // Returns whether any attachment was bound, and level + 1 marks those attachments as
        // nested one step below this forward.
        boolean hasAttaches = ChatUtils.bindAttachments(cf, rootItem, messageItem, msg.attachments, layout, text, level + 1);

        // INVISIBLE keeps the attachment area's space even when empty. The text is removed
        // entirely (GONE) only when there are attachments and no text.
        layout.setVisibility(hasAttaches ? View.VISIBLE : View.INVISIBLE);
        text.setVisibility(hasAttaches && msg.text.isEmpty() ? View.GONE : View.VISIBLE);
        AppCompatImageView origin = view.findViewById(R.id.fwd_origin);
        origin.setSelected(selected);
        origin.setImageTintList(ColorStateList.valueOf(SVApp.getThemeColor(selected ? R.attr.imOutTextColor : R.attr.imTextColor)));
        origin.setOnClickListener(v -> {
            new MessagesGetConversationsById(ImCache.groupId, msg.peerId).exec(new ApiCallback<List<Conversation>>() {
                @Override
                public void onSuccess(List<Conversation> result) {
                    // Opens the first conversation returned and asks it to load this message.
                    // Posting to the UI handler runs the navigation on the main thread, whatever
                    // thread delivers the callback.
                    ViewUtils.uiHandler.post(() -> ((ContainerActivity) cf.getActivity()).navigate(ChatFragment.createNew(result.get(0)).withOnLoadMessage(msg.id)));
                }

                @Override
                public void onFailed(Exception exception) {
                    exception.printStackTrace();
                }
            });
        });
        // A message id of 0 hides the jump-to-original button.
        origin.setVisibility(msg.id == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean isGenericBindAllowed() {
        return false;
    }

    public static final Parcelable.Creator<FwdAttachment> CREATOR = new Parcelable.Creator<FwdAttachment>() {
        @Override
        public FwdAttachment createFromParcel(Parcel in) {
            return new FwdAttachment(in);
        }

        @Override
        public FwdAttachment[] newArray(int size) {
            return new FwdAttachment[size];
        }
    };
}
