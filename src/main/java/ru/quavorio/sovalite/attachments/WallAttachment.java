/*
 * Link to a wall post, built from a NewsEntry, a JSON object or a parcel, and shown as a simple
 * attachment with a short title and subtitle. Clicking it opens PostViewFragment in the hosting
 * ContainerActivity for a post key built from the owner, the post id and an optional access key.
 */
package ru.quavorio.sovalite.attachments;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.fragments.news.postview.PostViewFragment;

public class WallAttachment extends SimpleAttachment {
    public String text;
    public boolean isAds;
    public int id, toId, fromId;
    public String accessKey;
    public long date;

    public WallAttachment() {

    }

    /**
     * toId stays 0 and accessKey stays null, so onClick falls back to fromId and adds no key.
     */
    public WallAttachment(NewsEntry entry) {
        id = entry.postId;
        fromId = entry.ownerId;
        text = entry.getText();
        date = entry.timestamp;
    }

    public WallAttachment(JSONObject json) {
        id = json.optInt("id");
        fromId = json.optInt("from_id");
        toId = json.optInt("to_id");
        // date is read as an int and widened to long.
        date = json.optInt("date");
        text = json.optString("text");
        isAds = json.optInt("marked_as_ads") == 1;
        accessKey = json.optString("access_key");
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("from_id", fromId).put("to_id", toId).put("text", text)
                .put("marked_as_ads", isAds).put("access_key", accessKey);
        return json;
    }

    protected WallAttachment(Parcel in) {
        // Reads back in the order writeToParcel writes: the three ids, date, text, the ads flag as
        // one byte, then the access key.
        id = in.readInt();
        fromId = in.readInt();
        toId = in.readInt();
        date = in.readLong();
        text = in.readString();
        isAds = in.readByte() != 0;
        accessKey = in.readString();
    }

    @Override
    public String imSerialize() {
        // Always uses fromId: fromId 5 and id 10 give wall5_10, with neither toId nor the access
        // key included.
        return "wall" + fromId + "_" + id;
    }

    public static final Parcelable.Creator<WallAttachment> CREATOR = new Parcelable.Creator<WallAttachment>() {
        @Override
        public WallAttachment createFromParcel(Parcel in) {
            return new WallAttachment(in);
        }

        @Override
        public WallAttachment[] newArray(int size) {
            return new WallAttachment[size];
        }
    };

    @Override
    public String getTitle() {
        // Text is cut to its first 16 characters, and "..." is added when it has 16 or more. A
        // 20-character text shows 16 of them plus the dots, and empty text shows the wall post
        // string.
        return text.isEmpty() ? SVApp.instance.getResources().getString(R.string.wall_post) :
                text.substring(0, Math.min(16, text.length())) + (text.length() >= 16 ? "..." : "");
    }

    @Override
    public String getSubTitle() {
        // Empty text switches the subtitle to the link string.
        return SVApp.instance.getResources().getString(text.isEmpty() ? R.string.link : R.string.wall_post);
    }

    /**
     * The post key is owner_id with an optional _accessKey, where the owner is toId when set and
     * fromId otherwise. For example, toId 0, fromId 7, id 3 and key abc give 7_3_abc. The view's
     * context must be a ContainerActivity.
     */
    @Override
    public void onClick(View view) {
        ((ContainerActivity) view.getContext()).navigate(PostViewFragment.newInstance(((toId == 0 ? fromId : toId) + "_" + id) +
                (accessKey != null && !accessKey.isEmpty() ? "_" + accessKey : "")));
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(fromId);
        dest.writeInt(toId);
        dest.writeLong(date);
        dest.writeString(text);
        dest.writeByte((byte) (isAds ? 1 : 0));
        dest.writeString(accessKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_newsfeed_24;
    }

    @Override
    public String getJsonType() {
        return "wall";
    }
}
