/*
 * Holds one messaging conversation and converts it between four forms: the API's JSON through the
 * JSONObject constructor, a Parcel through writeToParcel and the Parcel constructor, ContentValues
 * rows through writeToValues and readFromValues, and a field merge through copyFrom. Each form
 * carries a different subset of fields, so a value set in one form can come back at its default in
 * another. The JSON constructor also looks up per-peer view settings in ImCache, and writeToValues
 * saves the last message to ImCache as a side effect. describeTyping builds a status line from the
 * typing and recording id lists.
 */
package unnamed;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.UserProfile;

public class Conversation implements Parcelable {

    public int peerId;
    /**
     * Read markers: in the JSON constructor, a message whose id is above inReadId (incoming) or
     * outReadId (outgoing) is marked unread.
     */
    public int inReadId;
    public int outReadId;
    public Message2 lastMessage;
    public int unreadCount;
    public String title;
    /**
     * Set only by readFromValues from the pinned_message column, which writeToValues fills with
     * the pinned message's unique key or an empty string, not with its text.
     */
    public String pinnedMessageText;
    public PeerType peerType = PeerType.UNKNOWN;
    public ArrayList<Integer> activeIds = new ArrayList<>();
    /**
     * For chat peers this holds admin_ids with ownerId appended, so the owner is always in the
     * list.
     */
    public ArrayList<Integer> adminIds = new ArrayList<>();
    public ArrayList<Integer> typingUserIds = new ArrayList<>();
    public ArrayList<Integer> recordingUserIds = new ArrayList<>();
    /**
     * Not parceled or stored, so an instance rebuilt from a Parcel gets a fresh pair of lock
     * objects.
     */
    public Sentinels sync = new Sentinels();
    public Message2.Keyboard keyboard;

    public boolean canWrite;
    public boolean canInvite;
    public boolean canChangeInfo;
    public boolean canChangePin;
    public boolean canSeeInviteLink;
    public boolean canChangeInviteLink;
    public boolean canPromoteUsers;
    public Message2 pinnedMessage;
    public int memberCount;
    public String photo50;
    public String photo100;
    public String photo200;
    public String description;
    public boolean isChannel;
    public int ownerId;
    public boolean pushDisabledForever;
    public boolean noSound;
    public int pushDisabledUntil;
    public int lastMessageId;
    public String state;
    public ViewState pushSettings;
    public UserProfile.OnlineStatus peerOnlineStatus;
    public int peerOnlineType;

    protected Conversation(Parcel in) {
        readFromParcel(in);
    }

    public Conversation() {
    }

    /**
     * Accepts either a wrapper whose conversation key holds the conversation, or the conversation
     * object itself; current_keyboard and last_message are always read from the outer object.
     * peer, in_read, out_read and can_write are required, so a missing one throws JSONException.
     */
    public Conversation(JSONObject object) throws JSONException {
        JSONObject conv;
        if (object.has("conversation")) {
            conv = object.getJSONObject("conversation");
        } else {
            conv = object;
        }
        if (object.has("current_keyboard")) {
            keyboard = new Message2.Keyboard(object.optJSONObject("current_keyboard"));
        }
        JSONObject peer = conv.getJSONObject("peer");
        peerId = peer.getInt("id");
        // valueOf needs an exact constant name, so the API value is upper-cased first; a value
        // with no matching constant throws IllegalArgumentException, not JSONException.
        peerType = PeerType.valueOf(peer.getString("type").toUpperCase());
        inReadId = conv.getInt("in_read");
        outReadId = conv.getInt("out_read");
        lastMessageId = conv.optInt("last_message_id");
        // Stays 0 when unread_count is absent.
        if (conv.has("unread_count"))
            unreadCount = conv.getInt("unread_count");
        canWrite = conv.getJSONObject("can_write").getBoolean("allowed");
        // Starts empty so that peers without chat_settings still hand a non-null state to
        // writeToValues.
        state = "";
        if (conv.has("chat_settings")) {
            JSONObject chatSettings = conv.getJSONObject("chat_settings");
            // Once chat_settings is present, title, state, active_ids and owner_id are required;
            // photo, pinned_message, acl and admin_ids are optional.
            title = chatSettings.getString("title");
            if (chatSettings.has("pinned_message"))
                pinnedMessage = new Message2(chatSettings.getJSONObject("pinned_message"));
            memberCount = chatSettings.optInt("members_count");
            if (chatSettings.has("photo")) {
                JSONObject photo = chatSettings.getJSONObject("photo");
                photo50 = photo.getString("photo_50");
                photo100 = photo.getString("photo_100");
                photo200 = photo.getString("photo_200");
            }
            state = chatSettings.getString("state");
            JSONArray ids = chatSettings.getJSONArray("active_ids");
            for (int i = 0; i < ids.length(); i++)
                activeIds.add(ids.getInt(i));
            isChannel = chatSettings.optBoolean("is_group_channel");
            ownerId = chatSettings.getInt("owner_id");
            if (chatSettings.has("acl")) {
                JSONObject acl = chatSettings.getJSONObject("acl");
                canInvite = acl.getBoolean("can_invite");
                canChangeInfo = acl.getBoolean("can_change_info");
                canChangePin = acl.getBoolean("can_change_pin");
                canSeeInviteLink = acl.getBoolean("can_see_invite_link");
                canChangeInviteLink = acl.getBoolean("can_change_invite_link");
                canPromoteUsers = acl.optBoolean("can_promote_users");
            }
            if (chatSettings.has("admin_ids")) {
                JSONArray admins = chatSettings.optJSONArray("admin_ids");
                for (int i = 0; i < admins.length(); i++)
                    adminIds.add(admins.optInt(i));
            }
            // Example: admin_ids [5, 7] with owner_id 9 gives [5, 7, 9]; with owner_id 5 it gives
            // [5, 7, 5].
            adminIds.add(ownerId);
        }
        if (conv.has("push_settings")) {
            JSONObject pushSettings = conv.getJSONObject("push_settings");
            noSound = pushSettings.optBoolean("no_sound");
            pushDisabledForever = pushSettings.optBoolean("disabled_forever");
            pushDisabledUntil = pushSettings.optInt("disabled_until");
        }
        if (object.has("last_message")) {
            lastMessage = new Message2(object.getJSONObject("last_message"));
            // Unread is only recomputed when at least one marker is nonzero; otherwise the message
            // keeps whatever flag Message2 gave it. Example: an outgoing message 120 with
            // outReadId 118 is unread, while an incoming message 120 with inReadId 125 is read.
            if (inReadId != 0 || outReadId != 0)
                lastMessage.unread = (lastMessage.out && lastMessage.id > outReadId) || (!lastMessage.out && lastMessage.id > inReadId);
        }
        // Only chat_settings sets title, so every peer parsed without it gets this placeholder.
        if (title == null) title = "DELETED";
        // Depends on peerId having been parsed above.
        pushSettings = ImCache.getConversationSettings(peerId);
    }

    @SuppressWarnings("WeakerAccess")
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly. peerType, activeIds, adminIds,
     * canPromoteUsers, pinnedMessageText, peerOnlineStatus and peerOnlineType are not parceled, so they come
     * back at their defaults.
     */
    private void readFromParcel(Parcel in) {
        peerId = in.readInt();
        inReadId = in.readInt();
        outReadId = in.readInt();
        lastMessage = in.readParcelable(Message2.class.getClassLoader());
        unreadCount = in.readInt();
        canWrite = in.readByte() != 0;
        title = in.readString();
        description = in.readString();
        pinnedMessage = in.readParcelable(Message2.class.getClassLoader());
        memberCount = in.readInt();
        photo50 = in.readString();
        photo100 = in.readString();
        photo200 = in.readString();
        canInvite = in.readByte() != 0;
        canChangeInfo = in.readByte() != 0;
        canChangePin = in.readByte() != 0;
        canSeeInviteLink = in.readByte() != 0;
        canChangeInviteLink = in.readByte() != 0;
        isChannel = in.readByte() != 0;
        ownerId = in.readInt();
        pushDisabledForever = in.readByte() != 0;
        noSound = in.readByte() != 0;
        pushDisabledUntil = in.readInt();
        typingUserIds = in.readArrayList(Integer.class.getClassLoader());
        recordingUserIds = in.readArrayList(Integer.class.getClassLoader());
        lastMessageId = in.readInt();
        state = in.readString();
        pushSettings = in.readParcelable(ViewState.class.getClassLoader());
        keyboard = in.readParcelable(Message2.Keyboard.class.getClassLoader());
    }

    /**
     * Overwrites only the fields listed here. peerId, the acl flags from canInvite on,
     * pinnedMessage, description, activeIds, adminIds, pushDisabledForever, keyboard, pushSettings
     * and the typing lists keep this instance's values. lastMessage is assigned by reference, so
     * both instances then share one Message2.
     */
    public void copyFrom(Conversation other) {
        peerType = other.peerType;
        title = other.title;
        memberCount = other.memberCount;
        canWrite = other.canWrite;
        unreadCount = other.unreadCount;
        lastMessage = other.lastMessage;
        lastMessageId = other.lastMessageId;
        state = other.state;
        noSound = other.noSound;
        pushDisabledUntil = other.pushDisabledUntil;
        ownerId = other.ownerId;
        isChannel = other.isChannel;
        photo50 = other.photo50;
        photo100 = other.photo100;
        photo200 = other.photo200;
        inReadId = other.inReadId;
        outReadId = other.outReadId;
    }

    /**
     * Every column read into a primitive field is unboxed, so a missing or null column throws
     * NullPointerException. Only can_change_invite_link goes through Boolean.TRUE.equals and falls
     * back to false. Returns this so the call can be chained.
     */
    public Conversation readFromValues(ContentValues values) {
        peerId = values.getAsInteger("peer_id");
        // The column holds the ordinal written by writeToValues, so reordering or inserting
        // PeerType constants changes the meaning of stored rows, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        peerType = PeerType.values()[values.getAsInteger("type")];
        inReadId = values.getAsInteger("in_read");
        outReadId = values.getAsInteger("out_read");
        lastMessageId = values.getAsInteger("last_message_id");
        unreadCount = values.getAsInteger("unread");
        canWrite = values.getAsBoolean("can_write");
        title = values.getAsString("title");
        pinnedMessageText = values.getAsString("pinned_message");
        memberCount = values.getAsInteger("member_count");
        photo50 = values.getAsString("photo_50");
        photo100 = values.getAsString("photo_100");
        photo200 = values.getAsString("photo_200");
        canInvite = values.getAsBoolean("can_invite");
        canChangeInfo = values.getAsBoolean("can_change_info");
        canChangePin = values.getAsBoolean("can_change_pin");
        canSeeInviteLink = values.getAsBoolean("can_see_invite_link");
        canChangeInviteLink = Boolean.TRUE.equals(values.getAsBoolean("can_change_invite_link"));
        isChannel = values.getAsBoolean("is_channel");
        ownerId = values.getAsInteger("owner_id");
        pushDisabledForever = values.getAsBoolean("push_disabled");
        noSound = values.getAsBoolean("no_sound");
        pushDisabledUntil = values.getAsInteger("push_disabled_until");
        state = values.getAsString("state");
        return this;
    }

    /**
     * Fills the row that readFromValues reads back; description, activeIds, adminIds,
     * canPromoteUsers, keyboard and pushSettings are not stored. The last message goes to
     * ImCache.saveMessage, and the row keeps only lastMessageId.
     */
    public void writeToValues(ContentValues values) {
        values.put("peer_id", peerId);
        values.put("type", peerType.ordinal());
        values.put("in_read", inReadId);
        values.put("out_read", outReadId);
        values.put("last_message_id", lastMessageId);
        if (lastMessage != null)
            ImCache.saveMessage(lastMessage);
        values.put("unread", unreadCount);
        values.put("can_write", canWrite);
        values.put("title", title);
        // Stores the pinned message as its unique key, or an empty string when there is none.
        values.put("pinned_message", pinnedMessage != null ? pinnedMessage.getUniqueKey() : "");
        values.put("member_count", memberCount);
        values.put("photo_50", photo50);
        values.put("photo_100", photo100);
        values.put("photo_200", photo200);
        values.put("can_invite", canInvite);
        values.put("can_change_info", canChangeInfo);
        values.put("can_change_pin", canChangePin);
        values.put("can_see_invite_link", canSeeInviteLink);
        values.put("can_change_invite_link", canChangeInviteLink);
        values.put("is_channel", isChannel);
        values.put("owner_id", ownerId);
        values.put("push_disabled", pushDisabledForever);
        values.put("no_sound", noSound);
        values.put("push_disabled_until", pushDisabledUntil);
        values.put("state", state);
    }

    /**
     * Per-peer pin and scroll state. The row form carries all four fields, but the parcel form
     * carries only peerId and pinHidden, so an instance rebuilt from a Parcel has scrollLastId 0
     * and scrollOffset 0.
     */
    public static class ViewState implements Parcelable {
        public int peerId;
        public boolean pinHidden;
        public int scrollLastId;
        public float scrollOffset;

        public ViewState(int peerId) {
            this.peerId = peerId;
        }

        public ViewState() {
        }

        protected ViewState(Parcel in) {
            peerId = in.readInt();
            pinHidden = in.readByte() != 0;
        }

        public static final Creator<ViewState> CREATOR = new Creator<ViewState>() {
            @Override
            public ViewState createFromParcel(Parcel in) {
                return new ViewState(in);
            }

            @Override
            public ViewState[] newArray(int size) {
                return new ViewState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        public ViewState readFromValues(ContentValues values) {
            peerId = values.getAsInteger("peer_id");
            pinHidden = values.getAsBoolean("pin_hidden");
            scrollLastId = values.getAsInteger("scroll_last_id");
            // scroll_offset may be absent and then gives 0f, but pin_hidden and scroll_last_id
            // must be present or unboxing throws.
            scrollOffset = values.get("scroll_offset") != null ? values.getAsFloat("scroll_offset") : 0f;
            return this;
        }

        public void writeToValues(ContentValues values) {
            values.put("peer_id", peerId);
            values.put("pin_hidden", pinHidden);
            values.put("scroll_last_id", scrollLastId);
            values.put("scroll_offset", scrollOffset);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(peerId);
            // Must stay in the order the Parcel constructor reads: peerId first, then pinHidden.
            dest.writeByte((byte) (pinHidden ? 1 : 0));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(peerId);
        dest.writeInt(inReadId);
        dest.writeInt(outReadId);
        dest.writeParcelable(lastMessage, flags);
        dest.writeInt(unreadCount);
        dest.writeByte((byte) (canWrite ? 1 : 0));
        dest.writeString(title);
        dest.writeString(description);
        dest.writeParcelable(pinnedMessage, flags);
        dest.writeInt(memberCount);
        dest.writeString(photo50);
        dest.writeString(photo100);
        dest.writeString(photo200);
        dest.writeByte((byte) (canInvite ? 1 : 0));
        dest.writeByte((byte) (canChangeInfo ? 1 : 0));
        dest.writeByte((byte) (canChangePin ? 1 : 0));
        dest.writeByte((byte) (canSeeInviteLink ? 1 : 0));
        dest.writeByte((byte) (canChangeInviteLink ? 1 : 0));
        dest.writeByte((byte) (isChannel ? 1 : 0));
        dest.writeInt(ownerId);
        dest.writeByte((byte) (pushDisabledForever ? 1 : 0));
        dest.writeByte((byte) (noSound ? 1 : 0));
        dest.writeInt(pushDisabledUntil);
        dest.writeList(typingUserIds);
        dest.writeList(recordingUserIds);
        dest.writeInt(lastMessageId);
        dest.writeString(state);
        // Either value may be null; writeParcelable writes a null marker, and readParcelable turns
        // it back into null.
        dest.writeParcelable(pushSettings, flags);
        dest.writeParcelable(keyboard, flags);
    }

    /**
     * Recording takes precedence: while anyone is recording, typing users are not mentioned. One
     * or two users are named through resolver.getSenderName, three or more are given as a count,
     * and "..." is appended. Example: typing [10, 20, 30] with nobody recording gives the
     * many-writing string filled with "3". Returns an empty string when both lists are empty.
     */
    public String describeTyping(Message2.StringResolver resolver) {
        if (!recordingUserIds.isEmpty()) {
            ArrayList<Integer> users = new ArrayList<>(recordingUserIds);
            return (users.size() == 1 ?
                    SVApp.getStringRes(R.string.im_chat_user_one_recording_voice, resolver.getSenderName(users.get(0))) :
                    users.size() == 2 ?
                            SVApp.getStringRes(R.string.im_chat_user_two_recording_voice, resolver.getSenderName(users.get(0)), resolver.getSenderName(users.get(1))) :
                            SVApp.getStringRes(R.string.im_chat_user_many_recording_voice, String.valueOf(users.size()))) + "...";
        }
        if (typingUserIds.isEmpty()) return "";
        ArrayList<Integer> users = new ArrayList<>(typingUserIds);
        return (typingUserIds.size() == 1 ?
                SVApp.getStringRes(R.string.im_chat_user_one_writing, resolver.getSenderName(users.get(0))) :
                typingUserIds.size() == 2 ?
                        SVApp.getStringRes(R.string.im_chat_user_two_writing, resolver.getSenderName(users.get(0)), resolver.getSenderName(users.get(1))) :
                        SVApp.getStringRes(R.string.im_chat_user_many_writing, String.valueOf(users.size()))) + "...";
    }

    /**
     * Two separate monitor objects. The private constructor lets only Conversation create them, so
     * each Conversation owns its own pair.
     */
    public static class Sentinels {
        public Object readLock = new Object(), writeLock = new Object();

        private Sentinels() {
        }
    }

}
