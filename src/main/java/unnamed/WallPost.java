/*
 * Wall-post attachment built from JSON, from a feed post or from a Parcel. It shows up to 16
 * characters of the text as its title, and a click opens the post view for an "owner_post" id with
 * an optional access key suffix. writeToParcel and the Parcel constructor share one field order.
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
 * An {@code Attachment} containing the wall post.
 */
public class WallPost extends ActionAttachment {
    public int id, fromId, toId;
    public long date;
    public String text, accessKey;
    public boolean markedAsAds;

    @Override
    public CharSequence getTitleText() {
        return getShortText();
    }

    @Override
    public CharSequence getSubtitleText() {
        return getFallbackTitle();
    }

    public WallPost() {
    }

    public WallPost(String type, JSONObject resp) {
        super(type, resp);
        id = resp.optInt("id");
        fromId = resp.optInt("from_id");
        toId = resp.optInt("to_id");
        date = resp.optInt("date");
        text = resp.optString("text");
        markedAsAds = resp.optInt("marked_as_ads") == 1;
        accessKey = resp.optString("access_key");
    }

    /**
     * toId stays 0, accessKey stays null and markedAsAds stays false, so onClick uses fromId with
     * no key suffix.
     */
    public WallPost(FeedPost post) {
        id = post.postId;
        fromId = post.ownerId;
        text = post.getTextString();
        date = post.date;
    }

    protected WallPost(Parcel in) {
        id = in.readInt();
        fromId = in.readInt();
        toId = in.readInt();
        date = in.readLong();
        text = in.readString();
        markedAsAds = in.readByte() != 0;
        accessKey = in.readString();
    }

    public static final Parcelable.Creator<WallPost> CREATOR = new Parcelable.Creator<WallPost>() {
        @Override
        public WallPost createFromParcel(Parcel in) {
            return new WallPost(in);
        }

        @Override
        public WallPost[] newArray(int size) {
            return new WallPost[size];
        }
    };

    @Override
    public String getKey() {
        // For example, fromId 10 and id 3 give "wall10_3". The key always uses fromId, while
        // onClick prefers toId when it is set.
        return "wall" + fromId + "_" + id;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_wall_grey600_24dp;
    }

    public String getShortText() {
        // Same cut as in WallComment: 16 characters plus "..." when the text has at least 16
        // characters, and the some_post string when it is empty.
        return text.isEmpty() ? SVApp.instance.getResources().getString(R.string.some_post) : text.substring(0, Math.min(16, text.length())) + (text.length() >= 16 ? "..." : "");
    }

    public String getFallbackTitle() {
        return SVApp.instance.getResources().getString(text.isEmpty() ? R.string.empty_text : R.string.some_post);
    }

    @Override
    public void onClick(View view) {
        MainActivity2 activity = (MainActivity2) view.getContext();
        // Example: toId 0, fromId -5, id 8 and key "k" give "-5_8_k". With toId 20 the same post
        // gives "20_8_k".
        activity.showFragment(PostViewFragment.newPostFragment((toId == 0 ? fromId : toId) + "_" + id + (accessKey == null || accessKey.isEmpty() ? "" : "_" + accessKey)));
    }

    @Override
    public String getUrl() {
        return accessKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the order the Parcel constructor reads.
        dest.writeInt(id);
        dest.writeInt(fromId);
        dest.writeInt(toId);
        dest.writeLong(date);
        dest.writeString(text);
        dest.writeByte((byte) (markedAsAds ? 1 : 0));
        dest.writeString(accessKey);
    }

    @Override
    public String getType() {
        return "wall";
    }
}
