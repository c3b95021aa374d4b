/*
 * Binds conversation rows and keeps the cached conversation list in display order. DialogHolder
 * fills one row from a Conversation and switches between the last-message preview and a typing
 * notice. refreshDialogs fills in missing last messages from ImCache and sorts the conversations
 * newest first with compareDialogs. It then posts to the main handler, which hands both lists to
 * every registered DialogsFragment2. buildTextWithIcons appends drawables after a text as image
 * spans.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.fragments.messages2.DialogsFragment2;
import ru.quavorio.sovalite.view.AvatarImageView;
import ru.quavorio.sovalite.view.OnlineView;
import ru.quavorio.sovalite.view.drawable.DotsLoadingDrawable;

public class DialogsHelper {
    public static class DialogHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public AvatarImageView avatarView;
        public TextSwitcher messageSwitcher;
        public TextView timeView;
        public TextView unreadCounter;
        public OnlineView onlineView;
        public ImageView badgeView;
        public ImageView iconView;

        public DialogHolder(ViewGroup parent) {
            // The layout is chosen when the holder is created, so a change of dialog style only
            // affects holders created afterwards.
            super(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false));
            titleView = itemView.findViewById(R.id.title_view);
            avatarView = itemView.findViewById(R.id.user_avatar);
            messageSwitcher = itemView.findViewById(R.id.message_view);
            timeView = itemView.findViewById(R.id.time_view);
            unreadCounter = itemView.findViewById(R.id.unread_counter);
            onlineView = itemView.findViewById(R.id.online_view);
            badgeView = itemView.findViewById(R.id.badge_view);
            iconView = itemView.findViewById(R.id.icon_view);
            UiHelper.setBoldLightFont(titleView);
            // Animations are only set when the inflated layout has a message view.
            if (messageSwitcher != null) {
                messageSwitcher.setInAnimation(parent.getContext(), R.anim.message_show);
                messageSwitcher.setOutAnimation(parent.getContext(), R.anim.message_hide);
            }
            // The dots drawable animates from creation and is shown only while someone is typing
            // or recording, as set in bind.
            DotsLoadingDrawable drawable = new DotsLoadingDrawable(ColorUtils2.getAttrColor(R.attr.colorPrimary));
            drawable.startAnimating();
            iconView.setImageDrawable(drawable);
        }

        private static int getLayoutRes() {
            // Style 2 selects the horizontal row layout; any other value uses the default one.
            return AppSettings.getDialogStyle() == 2 ? R.layout.item_dialog_horizontal : R.layout.item_dialog;
        }

        public void bindCounter(Conversation conversation) {
            // A zero count hides the badge. Other counts are formatted and coloured, with muted
            // colours when pushDisabledForever is set.
            if (conversation.unreadCount == 0) {
                unreadCounter.setVisibility(View.GONE);
            } else {
                unreadCounter.setText(TextUtils2.formatCount(conversation.unreadCount));
                unreadCounter.setTextColor(SVApp.resolveColor(conversation.pushDisabledForever ? R.attr.unreadCounterTextMuted : R.attr.unreadCounterText));
                unreadCounter.getBackground().setTint(SVApp.resolveColor(conversation.pushDisabledForever ? R.attr.unreadCounterBackgroundMuted
                        : R.attr.unreadCounterBackground));
                unreadCounter.setVisibility(View.VISIBLE);
            }
        }

        public void bind(Conversation dialog, boolean animate) {
            boolean resumed = false;
            // Animation is turned off unless some registered MainActivity2 is resumed, so updates
            // made in the background jump straight to the new text.
            for (MainActivity2 listener : SVApp.activeListeners) {
                if (listener.isResumed()) {
                    resumed = true;
                    break;
                }
            }
            if (!resumed)
                animate = false;
            // The preview shows only when nobody is typing or recording; a missing lastMessage
            // gives empty text.
            if (dialog.typingUserIds.isEmpty() && dialog.recordingUserIds.isEmpty()) {
                iconView.setVisibility(View.GONE);
                CharSequence text = dialog.lastMessage == null ? "" : dialog.lastMessage.getPreview(ImCache.titleProvider);
                // setText plays the in and out animations; setCurrentText swaps the text without
                // them.
                if (animate)
                    messageSwitcher.setText(text);
                else
                    messageSwitcher.setCurrentText(text);
            } else {
                iconView.setVisibility(View.VISIBLE);
                String text = dialog.describeTyping(ImCache.titleProvider);
                if (animate)
                    messageSwitcher.setText(text);
                else {
                    messageSwitcher.setCurrentText(text);
                    // Forces the shown view to full opacity when the text is swapped without
                    // animation.
                    messageSwitcher.getCurrentView().setAlpha(1.0f);
                }
            }
        }
    }

    public static Spannable buildTextWithIcons(String text, List<Drawable> icons) {
        // Without icons the text is returned as is, with no trailing space.
        if (icons.isEmpty())
            return new SpannableString(text);
        // For example, "Chat" with two icons becomes "Chat dd", prevLength is 5, and the spans
        // cover [5,6) and [6,7), one icon each.
        text = text + " ";
        int prevLength = text.length();
        // one placeholder character per icon, replaced by an ImageSpan below
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < icons.size(); i++)
            sb.append("d");
        text = sb.toString();
        SpannableString result = new SpannableString(text);
        // Icons are 15dp for dialog style 1 and up, and 18dp otherwise.
        int size = SVApp.dpToPx(AppSettings.getDialogStyle() >= 1 ? 15 : 18);
        for (int pos = 0; pos < icons.size(); pos++) {
            Drawable drawable = icons.get(pos);
            drawable.setBounds(0, 0, size, size);
            // Drawables that already have a colour filter keep it; others are tinted
            // colorOnSurface in style 0 and colorPrimary otherwise. These calls change the passed
            // drawables themselves.
            if (drawable.getColorFilter() == null) {
                drawable.setColorFilter(SVApp.resolveColor(AppSettings.getDialogStyle() == 0 ? R.attr.colorOnSurface
                        : R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
            ImageSpan span = new ImageSpan(drawable);
            result.setSpan(span, prevLength + pos, prevLength + pos + 1, 0);
        }
        return result;
    }

    public static void refreshDialogs() {
        try {
            for (Conversation dialog : ImCache.conversations) {
                // Only entries that have a message id but no loaded message are filled in from the
                // cache.
                if (dialog.lastMessageId != 0 && dialog.lastMessage == null)
                    dialog.lastMessage = ImCache.loadMessage(dialog.lastMessageId);
            }
            for (Conversation dialog : ImCache.favoriteConversations) {
                if (dialog.lastMessageId != 0 && dialog.lastMessage == null)
                    dialog.lastMessage = ImCache.loadMessage(dialog.lastMessageId);
            }
            // Only the main list is sorted; favorites keep their order.
            Collections.sort(ImCache.conversations, (left, right) -> compareDialogs(left, right));
        } catch (ConcurrentModificationException ignored) {
        }
        // Runs even when a concurrent change cut the loop short, so the fragments always get the
        // lists in their current state.
        UiHelper.mainHandler.post(() -> notifyDialogFragments());
    }

    private static int compareDialogs(Conversation dialog1, Conversation dialog2) {
        // Sorts by date in descending order: a message dated 200 comes before one dated 100, since
        // signum(100 - 200) is -1. Missing, deleted or hidden last messages count as date 0 and
        // sink to the end.
        return Long.signum((dialog2.lastMessage == null || dialog2.lastMessage.deleted || dialog2.lastMessage.hidden ? 0
                : dialog2.lastMessage.date) - (dialog1.lastMessage == null || dialog1.lastMessage.deleted || dialog1.lastMessage.hidden ? 0
                : dialog1.lastMessage.date));
    }

    private static void notifyDialogFragments() {
        for (DialogsFragment2 fragment : DialogsEventHandler.dialogFragments) {
            // Both lists are handed to each fragment with the flag set to true.
            fragment.setDialogs(ImCache.conversations, ImCache.favoriteConversations, true);
        }
    }
}
