/*
 * Represents a comment on a wall post as a message attachment, built either from an API JSON
 * object or from a Parcel. The JSON constructor and the parcel pair fill the same six fields, and
 * writeToParcel writes them in exactly the order the Parcel constructor reads them. The title,
 * subtitle and icon drive the attachment's compact display, and a click opens the comments of the
 * post the reply belongs to.
 */
package ru.quavorio.sovalite.attachments;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.fragments.news.postview.PostCommentsFragment;

public class WallReplyAttachment extends SimpleAttachment {
    public int ownerId;
    public int fromId;
    public int id;
    public int postId;
    public String text;
    public long date;

    public WallReplyAttachment() {
    }

    public WallReplyAttachment(JSONObject object) {
        id = object.optInt("id");
        fromId = object.optInt("from_id");
        postId = object.optInt("post_id");
        ownerId = object.optInt("owner_id");
        // date is read with optInt and widened to long, and a missing key yields 0.
        date = object.optInt("date");
        text = object.optString("text");
    }

    protected WallReplyAttachment(Parcel in) {
        id = in.readInt();
        fromId = in.readInt();
        ownerId = in.readInt();
        postId = in.readInt();
        date = in.readLong();
        text = in.readString();
    }

    @Override
    public String imSerialize() {
        // Builds the message attachment token: ownerId -5, postId 10 and id 3 give
        // "wall_reply-5_10_3".
        return "wall_reply" + ownerId + "_" + postId + "_" + id;
    }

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
    public int describeContents() {
        return 0;
    }

    @Override
    public String getTitle() {
        // Empty text falls back to the generic wall comment label. Otherwise the first 16
        // characters are shown, with "..." when the text has 16 or more characters, so a
        // 20-character text becomes 16 characters plus "...".
        return text.isEmpty() ? SVApp.instance.getResources().getString(R.string.wall_comment) : (text.substring(0, Math.min(16, text.length())) + (text.length() >= 16 ? "..." : ""));
    }

    @Override
    public int getIcon() {
        return R.drawable.newspaper;
    }

    @Override
    public String getSubTitle() {
        // Empty text shows the link label as the subtitle, while non-empty text shows the wall
        // comment label under the excerpt.
        return SVApp.instance.getResources().getString(text.isEmpty() ? R.string.link : R.string.wall_comment);
    }

    @Override
    public void onClick(View v) {
        // Assumes the view lives in a ContainerActivity, and any other context fails the cast.
        ContainerActivity activity = (ContainerActivity) v.getContext();

        activity.navigate(PostCommentsFragment.createFragment(ownerId, postId));
    }

    public static final Parcelable.Creator<WallReplyAttachment> CREATOR = new Parcelable.Creator<WallReplyAttachment>() {
        @Override
        public WallReplyAttachment createFromParcel(Parcel in) {
            return new WallReplyAttachment(in);
        }

        @Override
        public WallReplyAttachment[] newArray(int size) {
            return new WallReplyAttachment[size];
        }
    };
}
