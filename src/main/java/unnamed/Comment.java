/*
 * Holds one comment, parsed from an API JSON object or restored from a Parcel. The JSON
 * constructor fills every field, including the nested thread, whose replies are kept in an
 * ItemList of Comment. The Parcel constructor and writeToParcel handle the same fields in the same
 * order, so adding a field means changing both.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment of a post, photo or board topic. The thread (replies shown under it) is not
 * parcelled.
 */
public class Comment implements Parcelable {
    public int id;
    public int fromId;
    public String text = "";
    public long date;
    public int replyToUser;
    public List<Attachment> attachments = new ArrayList<>();
    public int likes;
    public boolean liked;
    public boolean canDelete;
    public boolean deleted;
    public CommentThread thread;
    /**
     * Ids from parents_stack, kept in the order the JSON array lists them.
     */
    public List<Integer> parentsStack = new ArrayList<>();

    public Comment() {
    }

    public Comment(JSONObject o) throws JSONException {
        // The opt getters give 0, false or a default for missing keys, so a partial object still
        // parses. Only the get calls on the arrays and on thread below can throw JSONException.
        id = o.optInt("id");
        fromId = o.optInt("from_id");
        text = o.optString("text");
        date = o.optLong("date");
        replyToUser = o.optInt("reply_to_user");
        JSONArray a = o.optJSONArray("attachments");
        for (int i = 0; a != null && i < a.length(); i++)
            attachments.add(Attachment.fromJson(a.getJSONObject(i)));
        JSONObject l = o.optJSONObject("likes");
        if (l != null) {
            likes = l.optInt("count");
            // The API flags likes as integers, not booleans: user_likes 1 sets liked, and 0 or a
            // missing key leaves it false.
            liked = l.optInt("user_likes") == 1;
        }
        canDelete = o.optInt("can_delete") == 1;
        // A deleted comment keeps its place in a thread but has no author to show.
        deleted = o.optBoolean("deleted");
        JSONArray parents = o.optJSONArray("parents_stack");
        for (int i = 0; parents != null && i < parents.length(); i++)
            parentsStack.add(parents.getInt(i));
        // Without a thread key, thread stays null, so callers must check it before use.
        if (o.has("thread"))
            thread = new CommentThread(o.getJSONObject("thread"));
    }

    public CharSequence getDisplayText() {
        return TextFormatter.formatText(text);
    }

    public static class CommentThread {
        public ItemList<Comment> items = new ItemList<>();

        CommentThread(JSONObject o) throws JSONException {
            // Without an items key, the empty list created above is kept.
            if (o.has("items"))
                items = new ItemList<>(o, Comment.class);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, so thread stays null after a round trip.
     */
    protected Comment(Parcel in) {
        id = in.readInt();
        fromId = in.readInt();
        text = in.readString();
        date = in.readLong();
        replyToUser = in.readInt();
        // Fills the list already created above; the class loader lets it rebuild Attachment
        // entries.
        in.readList(attachments, Attachment.class.getClassLoader());
        likes = in.readInt();
        // Each boolean travels as one byte: 1 for true, 0 for false.
        liked = in.readByte() != 0;
        canDelete = in.readByte() != 0;
        deleted = in.readByte() != 0;
        in.readList(parentsStack, Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(fromId);
        dest.writeString(text);
        dest.writeLong(date);
        dest.writeInt(replyToUser);
        dest.writeList(attachments);
        dest.writeInt(likes);
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeByte((byte) (canDelete ? 1 : 0));
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeList(parentsStack);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
