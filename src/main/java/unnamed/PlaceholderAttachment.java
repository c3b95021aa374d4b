/*
 * Wraps a feed post so it can appear as a nested post inside another attachment list. It keeps the
 * post with a PostItem state pointing at it. createHolder builds the post view holder and copies
 * the sender's avatar, name and verified flag into that state, while createView returns null and
 * bindView does nothing. In a Parcel it travels as its depth plus the post's JSON.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceholderAttachment extends Attachment implements AttachmentRenderer {

    public int depth;
    /**
     * Set only by createHolder and null until then; each call replaces it with a new holder.
     */
    public WallFragment.PostViewHolder attachmentView;
    public FeedPost payload;
    public WallFragment.PostItem attachmentState;

    public PlaceholderAttachment(int depth, FeedPost payload) {
        this.depth = depth;
        this.payload = payload;
        attachmentState = new WallFragment.PostItem();
        attachmentState.post = payload;
    }

    /**
     * The payload is parsed again from its JSON, at the same depth, and attachmentView stays null
     * until createHolder.
     */
    protected PlaceholderAttachment(Parcel in) {
        depth = in.readInt();
        try {
            // A stored string that is not valid JSON ends the restore with a RuntimeException
            // wrapping the JSONException.
            payload = new FeedPost(new JSONObject(in.readString()), depth);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        attachmentState = new WallFragment.PostItem();
        attachmentState.post = payload;
    }

    public static final Parcelable.Creator<PlaceholderAttachment> CREATOR = new Parcelable.Creator<PlaceholderAttachment>() {
        @Override
        public PlaceholderAttachment createFromParcel(Parcel in) {
            return new PlaceholderAttachment(in);
        }

        @Override
        public PlaceholderAttachment[] newArray(int size) {
            return new PlaceholderAttachment[size];
        }
    };

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(depth);
        parcel.writeString(payload.getJson().toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public WallFragment.PostViewHolder createHolder(ViewGroup parent, UserOrGroup from) {
        attachmentView = new WallFragment.PostViewHolder(parent, true);
        // A null sender leaves the state's avatar, text and ad flag unchanged. Otherwise the
        // sender's verified flag is what sets isFromAd.
        if (from != null) {
            attachmentState.avatarUrl = from.photoUrl;
            attachmentState.text = from.name;
            attachmentState.isFromAd = from.verified;
        }
        return attachmentView;
    }

    @Override
    public View createView(ViewGroup parent, boolean isForState, boolean isDialog) {
        return null;
    }

    @Override
    public void bindView(AttachmentHolder holder, boolean isOut, View view) {

    }

    @Override
    public String getKey() {
        return null;
    }
}
