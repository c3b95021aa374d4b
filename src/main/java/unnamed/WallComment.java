/*
 * Wall-comment attachment built from JSON or a Parcel. It stores the comment's ids, date and text,
 * shows up to 16 characters of the text as its title, and on click opens the comments of its post.
 * writeToParcel and the Parcel constructor use the same order: id, fromId, ownerId, postId, date,
 * text.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * An {@code Attachment} containing a comment to a wall post.
 */
public class WallComment extends ActionAttachment {
    public int id, fromId, postId, ownerId;
    public long date;
    public String text;

    @Override
    public CharSequence getTitleText() {
        return getShortText();
    }

    @Override
    public CharSequence getSubtitleText() {
        return getFallbackTitle();
    }

    public WallComment() {
    }

    public WallComment(String type, JSONObject resp) {
        super(type, resp);
        id = resp.optInt("id");
        fromId = resp.optInt("from_id");
        postId = resp.optInt("post_id");
        ownerId = resp.optInt("owner_id");
        // The date is read as an int and stored in a long field.
        date = resp.optInt("date");
        text = resp.optString("text");
    }

    /**
     * Neither this constructor nor writeToParcel touches base-class data, so the two stay
     * symmetric.
     */
    protected WallComment(Parcel in) {
        id = in.readInt();
        fromId = in.readInt();
        ownerId = in.readInt();
        postId = in.readInt();
        date = in.readLong();
        text = in.readString();
    }

    public static final Parcelable.Creator<WallComment> CREATOR = new Parcelable.Creator<WallComment>() {
        @Override
        public WallComment createFromParcel(Parcel in) {
            return new WallComment(in);
        }

        @Override
        public WallComment[] newArray(int size) {
            return new WallComment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(fromId);
        dest.writeInt(ownerId);
        dest.writeInt(postId);
        dest.writeLong(date);
        dest.writeString(text);
    }

    @Override
    public String getKey() {
        // For example, owner 5, post 7 and comment 9 give "wall_reply5_7_9".
        return "wall_reply" + ownerId + "_" + postId + "_" + id;
    }

    public String getShortText() {
        // A 20-character text gives its first 16 characters plus "...". Text of exactly 16
        // characters also gets "..." because the test is >= 16, and empty text gives the
        // some_comment string.
        return text.isEmpty() ? SVApp.instance.getResources().getString(R.string.some_comment) : text.substring(0, Math.min(16, text.length())) + (text.length() >= 16 ? "..." : "");
    }

    public String getFallbackTitle() {
        // Uses the empty_text string when there is no text, and some_comment otherwise.
        return SVApp.instance.getResources().getString(text.isEmpty() ? R.string.empty_text : R.string.some_comment);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The view's context must be a MainActivity2, or the cast throws.
     */
    @Override
    public void onClick(View view) {
        ((MainActivity2) view.getContext()).showFragment(CommentsFragment.newInstance(ownerId, postId));
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_forum_grey600_24dp;
    }
}
