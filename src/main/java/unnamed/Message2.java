/*
 * Holds one chat message and converts it between the API's JSON, an Android Parcel, a
 * ContentValues database row and formatted text. JSON parsing builds forwarded and reply messages
 * recursively as full Message2 objects. The database form stores them only as fromId_date keys and
 * reloads them through ImCache. Display text and preview text are built lazily and kept in fields
 * until their clear methods run. Action text fills the %s slots of string resources with names
 * from a StringResolver. The Parcel form carries only part of the fields, in an order that
 * writeToParcel and the Parcel constructor must share.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.fragments.messages2.ChatFragment;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Message2 implements Parcelable, ChatFragment.Item {
    // Cache for the action text built without links. actionTextCache and linkedActionTextCache are
    // filled only by getActionText, and nothing here clears them.
    private CharSequence actionTextCache;
    // Counterpart holding the text built with clickable links, so each getActionText variant
    // returns its own cached form.
    private CharSequence linkedActionTextCache;

    // Filled from conversation_message_id in JSON and from the local_id column in the database.
    public int conversationMessageId;
    public long date;
    public String actionType;
    public int actionMemberId;
    public String actionText;
    public int fromId;
    public boolean out;
    public int id;
    public int peerId;
    public String text;
    public boolean important;
    public int randomId;
    // After JSON parsing this holds the attachments in reverse JSON order. The Parcel constructor
    // does not set it.
    public List<Attachment> attachments;
    public Keyboard keyboard;
    // Can include a collapsed copy of a reply message, and toContentValues skips collapsed entries
    // when saving.
    public List<ForwardedMessageAttachment> forwardedMessages;
    public Message2 replyMessage;
    public boolean hidden;
    public boolean unread;
    // Set by buildActionText, and false only after an unknown action type.
    public boolean hasActionText;
    public long updateTime;
    public CharSequence displayText;
    public boolean isEdited = false;
    public boolean isLoaded = false;
    public boolean isFromDb = false;
    // partFrom and partTo bound a range of message ids covered by this item. Both equal id unless
    // a stored part value supplies two numbers.
    public int partFrom;
    public int partTo;
    // Kept apart from the isLoaded field. MessageFlags has a private constructor, so only Message2
    // can create one.
    public MessageFlags flags = new MessageFlags();
    public boolean deleted = false;
    public boolean firstDialogMessage = false;

    // Reads fields in exactly the order writeToParcel writes them, so a change to one must be
    // mirrored in the other. Attachments, forwards, keyboard, updateTime, part range and isFromDb
    // are not carried and keep their defaults.
    protected Message2(Parcel in) {
        date = in.readLong();
        fromId = in.readInt();
        out = in.readByte() != 0;
        id = in.readInt();
        peerId = in.readInt();
        text = in.readString();
        conversationMessageId = in.readInt();
        important = in.readByte() != 0;
        randomId = in.readInt();
        // Nested parcelable; a null reply is written as null and read back as null.
        replyMessage = in.readParcelable(Message2.class.getClassLoader());
        hidden = in.readByte() != 0;
        unread = in.readByte() != 0;
        actionType = in.readString();
        actionMemberId = in.readInt();
        actionText = in.readString();
        isLoaded = in.readByte() != 0;
        deleted = in.readByte() != 0;
        isEdited = in.readByte() != 0;
        firstDialogMessage = in.readByte() != 0;
    }


    // onlyForward is true while parsing a forwarded message. In that case a reply inside it is
    // also added to forwardedMessages as a collapsed entry.
    private Message2(JSONObject json, boolean onlyForward) {
        date = json.optLong("date");
        fromId = json.optInt("from_id");
        id = json.optInt("id");
        // When the JSON has no out key, the message counts as outgoing only if fromId equals the
        // current account id from AccountManager.
        out = json.optInt("out", fromId == AccountManager.getCurrentId() ? 1 : 0) == 1;
        peerId = json.optInt("peer_id");
        text = json.optString("text");
        conversationMessageId = json.optInt("conversation_message_id");
        forwardedMessages = new ArrayList<>();
        if (json.has("fwd_messages")) {
            JSONArray messages = json.optJSONArray("fwd_messages");
            for (int i = 0; i < messages.length(); i++) {
                // Each forwarded message is parsed with onlyForward true, so replies nested inside
                // forwards become collapsed forward entries too.
                Message2 mess = new Message2(messages.optJSONObject(i), true);
                forwardedMessages.add(new ForwardedMessageAttachment(mess));
            }
        }
        important = json.optBoolean("important");
        randomId = json.optInt("random_id");
        attachments = new ArrayList<>();
        JSONArray atts = json.optJSONArray("attachments");
        if (atts != null) {
            for (int i = 0; i < atts.length(); i++) {
                JSONObject att = atts.optJSONObject(i);
                if (att != null) attachments.add(Attachment.fromJson(att));
            }
            // Reverses the parsed order, so attachments [photo, doc] in JSON end up as [doc,
            // photo].
            Collections.reverse(attachments);
        }
        if (json.has("reply_message")) {
            // The reply goes through the public constructor, so onlyForward is false for it and
            // its own reply is not turned into a collapsed forward.
            replyMessage = new Message2(json.optJSONObject("reply_message"));
            if (onlyForward) {
                // Parses the same reply JSON a second time into a separate object. The collapsed
                // forward therefore does not share state with replyMessage.
                Message2 fwd = new Message2(json.optJSONObject("reply_message"), true);
                forwardedMessages.add(new ForwardedMessageAttachment(fwd).setCollapsed(true));
            }
        }
        hidden = json.optBoolean("is_hidden");
        if (json.has("action")) {
            JSONObject action = json.optJSONObject("action");
            actionType = action.optString("type");
            actionMemberId = action.optInt("member_id");
            actionText = action.optString("text");
        }
        // optInt returns 0 for a missing read_state, so a missing key marks the message unread.
        unread = json.optInt("read_state") == 0;
        updateTime = json.optLong("update_time");
        if (json.has("keyboard")) keyboard = new Keyboard(json.optJSONObject("keyboard"));
        // Starts as a one-message range; fromContentValues can widen it from the part column.
        partFrom = partTo = id;
    }

    public Message2() {

    }

    // Field order here defines the parcel layout read by the Parcel constructor.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(date);
        dest.writeInt(fromId);
        dest.writeByte((byte) (out ? 1 : 0));
        dest.writeInt(id);
        dest.writeInt(peerId);
        dest.writeString(text);
        dest.writeInt(conversationMessageId);
        dest.writeByte((byte) (important ? 1 : 0));
        dest.writeInt(randomId);
        dest.writeParcelable(replyMessage, flags);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeString(actionType);
        dest.writeInt(actionMemberId);
        dest.writeString(actionText);
        dest.writeByte((byte) (isLoaded ? 1 : 0));
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeByte((byte) (isEdited ? 1 : 0));
        dest.writeByte((byte) (firstDialogMessage ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Per-message flags, created once with each Message2 and changed in place.
    public static class MessageFlags {
        public boolean isLoaded;
        public boolean isPinned;

        private MessageFlags() {
        }
    }

    public Message2(JSONObject json) {
        this(json, false);
    }

    // Sets hasActionText before the switch and clears it only in the default branch. It returns
    // the action_error string for unknown types instead of throwing. actionType must be non-null,
    // because a switch on a null String throws NullPointerException. For invite and kick actions,
    // an equal actionMemberId and fromId means the actor joined or left themselves, which selects
    // a one-argument string. Otherwise the second argument is the member's name, taken through
    // createMentionLink and getGroupName.
    public CharSequence buildActionText(StringResolver resolver, boolean makeLinks) {
        hasActionText = true;
        switch (actionType) {
            case "chat_create":
                return formatWithArgs(R.string.action_chat_create, createNameLink(resolver, makeLinks, fromId), actionText);
            case "chat_title_update":
                return formatWithArgs(R.string.action_chat_title_update, createNameLink(resolver, makeLinks, fromId), actionText);
            case "chat_invite_user":
                if (actionMemberId == fromId)
                    return formatWithArgs(R.string.action_chat_return, createNameLink(resolver, makeLinks, fromId));
                else
                    return formatWithArgs(R.string.action_chat_invite_user, createNameLink(resolver, makeLinks, fromId), createMentionLink(resolver, makeLinks, actionMemberId));
            case "chat_kick_user":
                if (actionMemberId == fromId)
                    return formatWithArgs(R.string.action_chat_kick_user_leave, createNameLink(resolver, makeLinks, fromId));
                else
                    return formatWithArgs(R.string.action_chat_kick_user, createNameLink(resolver, makeLinks, fromId), createMentionLink(resolver, makeLinks, actionMemberId));
            case "chat_invite_user_by_link":
                return formatWithArgs(R.string.action_chat_invite_user_link, createNameLink(resolver, makeLinks, fromId));
            case "chat_pin_message":
                return formatWithArgs(R.string.action_chat_pin_message, createNameLink(resolver, makeLinks, fromId));
            case "chat_unpin_message":
                return formatWithArgs(R.string.action_chat_unpin_message, createNameLink(resolver, makeLinks, fromId));
            default:
                hasActionText = false;
                return SVApp.getStringRes(R.string.action_error);
        }
    }

    // Fills each %s of the resource string with one argument, in order, while res keeps the
    // arguments' spans. format mirrors res as plain text so indexOf sees the text after earlier
    // replacements. from skips past the inserted text, so a %s inside an argument is never
    // replaced. Example with A %s B %s and the arguments Ann and Bob: the first %s at 2 becomes
    // Ann and from becomes 5. The next %s is then found at 8 and becomes Bob, giving A Ann B Bob.
    private static SpannableStringBuilder formatWithArgs(int id, CharSequence... args) {
        String format = SVApp.getStringRes(id);
        SpannableStringBuilder res = new SpannableStringBuilder(format);
        int from = 0;
        for (CharSequence arg : args) {
            int ind = format.indexOf("%s", from);
            res.replace(ind, ind + 2, arg);
            format = format.substring(0, ind) + arg + format.substring(ind + 2);
            from = ind + arg.length();
        }
        return res;
    }

    // Without makeLink the user name comes back as plain text with no spans. With links, the whole
    // name is bold and clickable, drawn white with no underline. A click opens ProfileFragment for
    // the id only when the view's context is a MainActivity2; any other context ignores the click.
    private CharSequence createNameLink(StringResolver resolver, boolean makeLink, int id) {
        SpannableString sp = new SpannableString(resolver.getUserName(id));
        if (!makeLink)
            return sp;
        sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), 0);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Context context = widget.getContext();
                if (context instanceof MainActivity2)
                    ((MainActivity2) context).showFragment(ProfileFragment.newInstance(id));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(false);
            }
        }, 0, sp.length(), 0);
        return sp;
    }

    // Works like createNameLink, but its text comes from getGroupName. A click still opens
    // ProfileFragment for the id.
    private CharSequence createMentionLink(StringResolver resolver, boolean makeLink, final int id) {
        SpannableString sp = new SpannableString(resolver.getGroupName(id));
        if (!makeLink)
            return sp;
        sp.setSpan(new StyleSpan(Typeface.BOLD), 0, sp.length(), 0);
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Context context = widget.getContext();
                if (context instanceof MainActivity2)
                    ((MainActivity2) context).showFragment(ProfileFragment.newInstance(id));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(false);
            }
        }, 0, sp.length(), 0);
        return sp;
    }

    // Builds with ImCache.titleProvider on first use for each makeLinks value and afterwards
    // returns the stored text as is, even if names have changed since.
    public CharSequence getActionText(boolean makeLinks) {
        if (makeLinks) {
            if (linkedActionTextCache == null) linkedActionTextCache = buildActionText(ImCache.titleProvider, makeLinks);
            return linkedActionTextCache;
        } else {
            if (actionTextCache == null) actionTextCache = buildActionText(ImCache.titleProvider, makeLinks);
            return actionTextCache;
        }
    }

    // Builds once and returns the stored text until clearDisplayText sets it back to null.
    public CharSequence getDisplayText() {
        if (displayText == null) {
            displayText = buildDisplayText();
        }
        return displayText;
    }

    public void clearDisplayText() {
        displayText = null;
    }

    private CharSequence previewText;

    public void clearPreviewText() {
        previewText = null;
    }

    // Allows 13 lines for outgoing messages and 5 for incoming ones when formatting the decoded
    // text. An empty result stays empty when there are attachments or forwards. Otherwise an
    // italic empty_message label replaces it. The result is assigned to displayText, so a direct
    // call also refreshes what getDisplayText returns.
    public CharSequence buildDisplayText() {
        int lines = out ? 13 : 5;
        displayText = TextFormatter.format(MessageCrypto.decodeMessage(this), lines);
        if (displayText.length() == 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (!attachments.isEmpty() || (forwardedMessages != null && !forwardedMessages.isEmpty()))
                return displayText;
            builder.append(SVApp.getStringRes(R.string.empty_message), new StyleSpan(Typeface.ITALIC), 0);
            return displayText = builder;
        }
        return displayText;
    }

    // Fills this object from a database row and returns it, so new Message2().fromContentValues(v)
    // works in one expression. Integer, long and boolean columns are unboxed into primitives, so
    // each one read this way must be non-null. The unread column is the exception and is checked
    // first. Forwards and the reply are stored as keys and loaded through
    // ImCache.loadMessageByKey. Forward keys that load nothing are dropped.
    public Message2 fromContentValues(ContentValues values) {
        id = values.getAsInteger("mid");
        date = values.getAsLong("date");
        updateTime = values.getAsLong("update_time");
        fromId = values.getAsInteger("from_id");
        out = values.getAsBoolean("is_out");
        peerId = values.getAsInteger("peer_id");
        text = values.getAsString("text");
        conversationMessageId = values.getAsInteger("local_id");
        String fwd = values.getAsString("fwd_message");
        // An empty string still splits into one empty element, so the isEmpty check, not the array
        // length, decides whether any keys exist. An empty value leaves forwardedMessages
        // unchanged.
        String[] msgs = fwd.split(",");
        if (!fwd.isEmpty()) {
            forwardedMessages = new ArrayList<>();
            for (String str : msgs) {
                Message2 msg = ImCache.loadMessageByKey(str);
                if (msg != null) forwardedMessages.add(new ForwardedMessageAttachment(msg));
            }
        }
        important = values.getAsBoolean("is_important");
        randomId = values.getAsInteger("rand_id");
        String replyKey = values.getAsString("reply_message");
        // An empty key means no reply. A key that loads nothing also leaves replyMessage null.
        replyMessage = replyKey.isEmpty() ? null : ImCache.loadMessageByKey(replyKey);
        hidden = values.getAsBoolean("is_hidden");
        actionType = values.getAsString("action");
        actionMemberId = values.getAsInteger("action_member_id");
        actionText = values.getAsString("action_text");
        attachments = new ArrayList<>();
        String atts = values.getAsString("attachments");
        // A parse failure is printed and stops the loop, keeping the attachments already read.
        if (atts != null) {
            try {
                JSONArray json = new JSONArray(atts);
                for (int i = 0; i < json.length(); i++) {
                    Attachment att = Attachment.fromJson(json.getJSONObject(i));
                    attachments.add(att);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deleted = values.getAsBoolean("deleted");
        // A missing unread value keeps whatever unread held before.
        if (values.get("unread") != null) unread = values.getAsBoolean("unread");
        firstDialogMessage = values.getAsBoolean("first_dialog_message");

        // reading from things like 100000,100099
        String partStr = values.getAsString("part");
        if (partStr != null) {
            String[] partsValue = partStr.split(",");
            // A value with fewer than two parts, such as 100000, falls back to a one-message range
            // at id.
            if (partsValue.length < 2) partFrom = partTo = id;
            else {
                partFrom = Integer.parseInt(partsValue[0]);
                partTo = Integer.parseInt(partsValue[1]);
            }
        } else partFrom = partTo = id;

        isFromDb = true;

        return this;
    }

    // Writes the columns that fromContentValues reads, under the same names. Each non-collapsed
    // forwarded message is saved through ImCache.saveMessage and referenced by its getUniqueKey
    // value. Collapsed entries are skipped. The reply is stored only as its key, with no save call
    // here.
    public void toContentValues(ContentValues values) {
        values.put("mid", id);
        values.put("date", date);
        values.put("update_time", updateTime);
        values.put("from_id", fromId);
        values.put("is_out", out);
        values.put("peer_id", peerId);
        values.put("text", text);
        values.put("unread", unread);
        values.put("local_id", conversationMessageId);
        StringBuilder fwd = new StringBuilder();
        if (forwardedMessages != null) {
            for (ForwardedMessageAttachment fwdAtt : forwardedMessages) {
                if (fwdAtt.collapsed) continue;
                Message2 forward = fwdAtt.message;
                fwd.append(forward.getUniqueKey()).append(",");
                ImCache.saveMessage(forward);
            }
        }
        // Drops the trailing comma, so keys 1_100 and 2_200 give 1_100,2_200, and no forwards give
        // an empty string.
        values.put("fwd_message", fwd.length() == 0 ? "" : fwd.substring(0, fwd.length() - 1));
        values.put("is_important", important);
        values.put("rand_id", randomId);
        values.put("reply_message", replyMessage != null ? replyMessage.getUniqueKey() : "");
        values.put("is_hidden", hidden);
        values.put("action", actionType);
        values.put("action_member_id", actionMemberId);
        values.put("action_text", actionText);
        values.put("deleted", deleted);
        values.put("first_dialog_message", firstDialogMessage);
        JSONArray array = new JSONArray();
        for (Attachment attachment : attachments) {
            try {
                // Wraps each attachment as an object holding its type and, under that same type
                // name, its JSON. fromContentValues later hands these objects to
                // Attachment.fromJson.
                array.put(new JSONObject().put("type", attachment.getType()).put(attachment.getType(), attachment.getJson()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        values.put("attachments", array.toString());
        // Stored as from,to, for example 100000,100099, which is the form fromContentValues splits
        // back apart.
        values.put("part", partFrom + "," + partTo);
    }

    public static final Creator<Message2> CREATOR = new Creator<Message2>() {
        @Override
        public Message2 createFromParcel(Parcel in) {
            return new Message2(in);
        }

        @Override
        public Message2[] newArray(int size) {
            return new Message2[size];
        }
    };

    // The message id, widened to long.
    @Override
    public long getStableId() {
        return (long) id;
    }

    // buildActionText uses getUserName for the acting user and getGroupName for the affected
    // member. getPreview uses getSenderName for incoming messages.
    public interface StringResolver {
        String getUserName(int id);

        String getSenderName(int id);

        String getGroupName(int id);
    }

    // Returns previewText once it is set. Action messages use buildActionText without links. Other
    // messages need their conversation from ImCache; when it is missing, the method returns ...
    // without caching it, so a later call tries again. Conversations whose peerType.isPeerType is
    // false get a sender: prefix. Empty text falls back, in order, to an attachment label, the
    // forwarded-messages label or the empty-message label.
    public CharSequence getPreview(StringResolver resolver) {
        if (previewText != null)
            return previewText;
        if (actionType != null)
            return previewText = buildActionText(resolver, false);
        String sender;
        if (out) sender = SVApp.getStringRes(R.string.you);
        else     sender = resolver.getSenderName(fromId);
        Conversation conv = ImCache.loadConversation(peerId);
        if (conv == null)
            return "...";
        SpannableStringBuilder builder = new SpannableStringBuilder(conv.peerType.isPeerType ? "" : sender + ": ");
        if (!conv.peerType.isPeerType) {
            // Both spans cover only the sender name, not the colon and space after it.
            builder.setSpan(new ForegroundColorSpan(ThemeManager.getColor(R.attr.accentColor)), 0, sender.length(), 0);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), 0);
        }
        if (text.isEmpty()) {
            if (attachments != null && !attachments.isEmpty()) {
                // One shared type gives the title of the first attachment; mixed types give the
                // generic plain_attach label.
                builder.append(
                        AttachmentUtils.allSameType(attachments) ?
                                AttachmentUtils.titleFor(attachments.get(0)) :
                        SVApp.getStringRes(R.string.plain_attach),
                        new ForegroundColorSpan(ThemeManager.getColor(R.attr.accentColor)), 0);
            } else if (forwardedMessages != null && !forwardedMessages.isEmpty()) {
                builder.append(SVApp.getStringRes(R.string.fwd_messages), new StyleSpan(Typeface.ITALIC), 0);
            } else {
                builder.append(SVApp.getStringRes(R.string.empty_message), new StyleSpan(Typeface.ITALIC), 0);
            }
        } else builder.append(TextFormatter.format(text, 5));
        return previewText = builder;
    }

    // Joins fromId and date with an underscore, so sender 42 at date 1000 gives 42_1000. Messages
    // from one sender with the same date value share a key.
    public String getUniqueKey() {
        return fromId + "_" + date;
    }

    // Holds rows of buttons. The JSON constructor needs a buttons array whose elements are all
    // arrays, because neither is checked for null.
    public static class Keyboard implements Parcelable {
        public boolean oneTime;
        public int authorId;
        public KeyboardButton[][] buttons;

        public Keyboard(JSONObject json) {
            oneTime = json.optBoolean("one_time");
            authorId = json.optInt("author_id");
            JSONArray array = json.optJSONArray("buttons");
            buttons = new KeyboardButton[array.length()][];
            for (int i = 0; i < array.length(); i++) {
                JSONArray buttonRow = array.optJSONArray(i);
                KeyboardButton[] btns = new KeyboardButton[buttonRow.length()];
                for (int j = 0; j < buttonRow.length(); j++) {
                    btns[j] = new KeyboardButton(buttonRow.optJSONObject(j));
                }
                buttons[i] = btns;
            }
        }

        protected Keyboard(Parcel in) {
            oneTime = in.readByte() != 0;
            authorId = in.readInt();
            // readArray returns each row as a plain Object array, so Arrays.copyOf copies it into
            // a KeyboardButton array of the same length.
            Object[] rows = in.readArray(KeyboardButton[].class.getClassLoader());
            buttons = new KeyboardButton[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                Object[] row = (Object[]) rows[i];
                buttons[i] = Arrays.copyOf(row, row.length, KeyboardButton[].class);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (oneTime ? 1 : 0));
            dest.writeInt(authorId);
            dest.writeArray(buttons);
        }

        public static final Creator<Keyboard> CREATOR = new Creator<Keyboard>() {
            @Override
            public Keyboard createFromParcel(Parcel in) {
                return new Keyboard(in);
            }

            @Override
            public Keyboard[] newArray(int size) {
                return new Keyboard[size];
            }
        };

        public static class KeyboardButton implements Parcelable {

            public ButtonColor color;
            public String actionType;
            public String label;
            public String payload;

            /**
             * Without an action object, actionType, label and payload stay null.
             */
            public KeyboardButton(JSONObject json) {
                JSONObject action = json.optJSONObject("action");
                if (action != null) {
                    actionType = action.optString("type");
                    label = action.optString("label");
                    payload = action.optString("payload");
                }
                // The uppercased color must match a ButtonColor name. valueOf throws
                // IllegalArgumentException otherwise, including for the empty string that a
                // missing color gives.
                color = ButtonColor.valueOf(json.optString("color").toUpperCase());
            }

            protected KeyboardButton(Parcel in) {
                actionType = in.readString();
                label = in.readString();
                payload = in.readString();
                color = ButtonColor.values()[in.readInt()];
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(actionType);
                dest.writeString(label);
                dest.writeString(payload);
                // Color travels as its ordinal, so writer and reader must share the same
                // ButtonColor constant order.
                dest.writeInt(color.ordinal());
            }

            public static final Creator<KeyboardButton> CREATOR = new Creator<KeyboardButton>() {
                @Override
                public KeyboardButton createFromParcel(Parcel in) {
                    return new KeyboardButton(in);
                }

                @Override
                public KeyboardButton[] newArray(int size) {
                    return new KeyboardButton[size];
                }
            };

            public enum ButtonColor {
                PRIMARY, DEFAULT, NEGATIVE, POSITIVE
            }
        }
    }
}
