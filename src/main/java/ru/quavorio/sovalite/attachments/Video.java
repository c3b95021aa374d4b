/*
 * Video attachment that renders a thumbnail with its duration, takes part in ZhukovLayout
 * thumbnail grids, and starts playback when tapped. Both constructors fill the fields; then
 * calcThumb picks the widest image variant and fills in missing dimensions, and only after that is
 * ratio taken as width over height. ZhukovLayout reads getRatio and the source width, then calls
 * setViewSize, which stores the display size and switches the thumbnail to a variant near that
 * size. getThumbURL supplies the image that bind loads, and clicks go through openPlayer, which
 * chooses the in-app player, an external player link or a VideoGet lookup.
 */
package ru.quavorio.sovalite.attachments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.video.VideoGet;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.ZhukovLayout;
import ru.quavorio.sovalite.video.VideoActivity;
import ru.quavorio.sovalite.view.FlowLayout;

public class Video extends Attachment implements RecyclableAttachment, ZhukovLayout.ThumbAttachment {
    /**
     * Request code passed to startActivityForResult when VideoActivity is opened.
     */
    public static final int REQUEST_CODE_VIDEO = 535;
    public static final String EXTRA_ATTACH = "attach";
    public static final String EXTRA_USER_ID = "user_id";
    /**
     * Set by setViewSize; until then getWidth and getHeight fall back to fixed dp sizes.
     */
    private boolean hasSize;
    /**
     * Variant whose URL getThumbURL returns: the widest after calcThumb, possibly a smaller one
     * after setViewSize.
     */
    private Photo.PhotoVariant thumb;
    private int displayW, displayH;
    private boolean breakAfter, floating;
    /**
     * width / height as computed after calcThumb, reported to the grid through getRatio.
     */
    private float ratio;

    public long date, addingDate;
    public int id, ownerId, duration;
    public int views, comments;
    public int width, height;
    public String title, description;
    /**
     * External player link
     */
    public String player;
    public String platform;
    public String accessKey;
    public boolean canEdit, canAdd, isPrivate, isProcessing, isLive, isUpcoming, isFavorite;
    public Photo image;

    public Video(JSONObject json) {
        id = json.optInt("id");
        ownerId = json.optInt("owner_id");
        title = json.optString("title");
        description = json.optString("description");
        duration = json.optInt("duration");
        // Leaves image null when the key is absent, but serializeToJson reads it
        // unconditionally, so the key must be present there.
        if (json.has("image"))
            image = new Photo().constructSimple(json.optJSONArray("image"));
        date = json.optLong("date");
        addingDate = json.optLong("adding_date");
        views = json.optInt("views");
        comments = json.optInt("comments");
        player = json.optString("player");
        platform = json.optString("platform");
        // These flags arrive as integers and count as true only when exactly 1; is_favorite is
        // read as a JSON boolean instead.
        canEdit = json.optInt("can_edit") == 1;
        canAdd = json.optInt("can_add") == 1;
        isPrivate = json.optInt("is_private") == 1;
        accessKey = json.optString("access_key");
        isProcessing = json.optInt("processing") == 1;
        isLive = json.optInt("live") == 1;
        isUpcoming = json.optInt("upcoming") == 1;
        isFavorite = json.optBoolean("is_favorite");
        JSONObject files = json.optJSONObject("files");
        // Without a files object the URLs stay the empty strings from their initializers, which
        // Java runs before this constructor body even though they are declared below it.
        if (files != null) {
            mp4_240 = files.optString("mp4_240");
            mp4_360 = files.optString("mp4_360");
            mp4_480 = files.optString("mp4_480");
            mp4_720 = files.optString("mp4_720");
            mp4_1080 = files.optString("mp4_1080");
            hls = files.optString("hls");
        }
        width = json.optInt("width");
        height = json.optInt("height");
        // Computed after calcThumb runs, so sizes that calcThumb fills in from the thumbnails are
        // used. For example, 1280x720 gives 1.78. With a height of 0 the result is
        // Infinity, or NaN when width is also 0.
        calcThumb();
        ratio = (float) width / height;
    }

    /**
     * Empty by default, so getMaxUrl can test them with isEmpty.
     */
    public String mp4_240 = "", mp4_360 = "", mp4_480 = "", mp4_720 = "";
    public String mp4_1080 = "", hls = "";

    @Override
    public JSONObject serializeToJson() throws JSONException {
        // Writes only the keys listed below. Description, counters, access key, file URLs and the
        // flags other than is_favorite are left out, so a Video rebuilt from this JSON gets empty
        // or zero values for them.
        JSONObject json = new JSONObject();
        JSONArray sizes = new JSONArray();
        // Each image variant becomes one width/height/url object in the image array.
        for (Photo.PhotoVariant var : image.variants) {
            sizes.put(new JSONObject().put("width", var.width).put("height", var.height).put("url", var.url));
        }
        json.put("id", id).put("owner_id", ownerId).put("title", title)
                .put("duration", duration).put("image", sizes).putOpt("platform", platform)
                .putOpt("player", player).put("is_favorite", isFavorite).put("date", date);
        return json;
    }

    /**
     * Reads must mirror writeToParcel field for field and in the same order. ratio is
     * recomputed here after calcThumb.
     */
    protected Video(Parcel in) {
        super(in);
        date = in.readLong();
        addingDate = in.readLong();
        id = in.readInt();
        ownerId = in.readInt();
        duration = in.readInt();
        views = in.readInt();
        comments = in.readInt();
        width = in.readInt();
        height = in.readInt();
        title = in.readString();
        description = in.readString();
        player = in.readString();
        platform = in.readString();
        accessKey = in.readString();
        mp4_240 = in.readString();
        mp4_360 = in.readString();
        mp4_480 = in.readString();
        mp4_720 = in.readString();
        mp4_1080 = in.readString();
        hls = in.readString();
        canEdit = in.readByte() != 0;
        canAdd = in.readByte() != 0;
        isPrivate = in.readByte() != 0;
        isProcessing = in.readByte() != 0;
        isLive = in.readByte() != 0;
        isUpcoming = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        image = in.readParcelable(Photo.class.getClassLoader());
        calcThumb();
        ratio = (float) width / height;
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getResources().getString(R.string.video);
    }

    @Override
    public String imSerialize() {
        // Builds the owner id and video id with an optional access key: ownerId -1, id 42 and key
        // abc give video-1_42_abc, and an empty key drops the last part. accessKey must not be
        // null.
        return "video" + ownerId + "_" + id + (accessKey.isEmpty() ? "" : "_" + accessKey);
    }

    public String getMaxUrl() {
        // Returns the first non-empty URL from 1080 down to 360, and otherwise mp4_240, which is
        // empty when no file is known. With only 480 and 360 set it returns the 480 URL.
        return !mp4_1080.isEmpty() ? mp4_1080 : !mp4_720.isEmpty() ? mp4_720 :
                !mp4_480.isEmpty() ? mp4_480 : !mp4_360.isEmpty() ? mp4_360 : mp4_240;
    }

    @Override
    public View createView(ViewGroup parent, boolean own, boolean single) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_video, parent, false);
        // Only a single video gets rounded corners on its image.
        if (single)
            ((SimpleDraweeView) rootView.findViewById(R.id.video_image)).getHierarchy().setRoundingParams(
                    RoundingParams.fromCornersRadius(parent.getResources().getDimension(R.dimen.message_radius)));
        return rootView;
    }

    @Override
    public void bind(View view, boolean own) {
        SimpleDraweeView image = view.findViewById(R.id.video_image);
        TextView tvDuration = view.findViewById(R.id.tv_video_duration);
        tvDuration.setText(TextUtils.formatDuration(duration));
        image.setImageURI(getThumbURL());
        // Each bind replaces the click listener, so a recycled view opens the video it was last
        // bound to.
        view.setOnClickListener(v -> openPlayer(v.getContext()));
    }

    public void openPlayer(Context context) {
        // An empty platform sends the video to the in-app VideoActivity with the imSerialize
        // string in the video extra; the context must be an Activity for the cast.
        if (platform.isEmpty()) {
            Intent intent = new Intent(context, VideoActivity.class);
            intent.putExtra("video", this.imSerialize());
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_VIDEO);
        } else if (!player.isEmpty()) {
            // Otherwise a known player link goes to whatever app handles ACTION_VIEW for it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(player)));
        } else {
            // With neither, the video is fetched again. Stripping the video prefix leaves
            // ownerId_id with the optional key, and the player link of the result is opened on
            // success.
            new VideoGet(ownerId, 0, 1, 0, this.imSerialize().substring("video".length())).accessKey(accessKey).exec(new ApiCallback<VideoGet.Result>() {
                @Override
                public void onSuccess(VideoGet.Result result) {
                    // Uses the first returned video; nothing opens when the result is empty.
                    if (!result.videos.isEmpty())
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.videos.get(0).player)));
                }

                @Override
                public void onFailed(Exception ex) {
                    // Failures are only printed, and nothing opens.
                    ex.printStackTrace();
                }
            });
        }
    }

    @Override
    public void onClick(Context context, ArrayList<ZhukovLayout.ThumbAttachment> all, int id) {
        openPlayer(context);
    }

    @Override
    public ZhukovLayout.FixedSizeView createView(RecyclableAttachmentViewsPool pool, ViewGroup parent, Context context) {
        // The pooled view for this attachment must be a ZhukovLayout.FixedSizeView, or the cast
        // throws.
        return (ZhukovLayout.FixedSizeView) pool.createOrBindAttachment(this, parent);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the parcel format, and the Parcel constructor reads it back in exactly
        // this order, with each boolean stored as one byte.
        dest.writeLong(date);
        dest.writeLong(addingDate);
        dest.writeInt(id);
        dest.writeInt(ownerId);
        dest.writeInt(duration);
        dest.writeInt(views);
        dest.writeInt(comments);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(player);
        dest.writeString(platform);
        dest.writeString(accessKey);
        dest.writeString(mp4_240);
        dest.writeString(mp4_360);
        dest.writeString(mp4_480);
        dest.writeString(mp4_720);
        dest.writeString(mp4_1080);
        dest.writeString(hls);
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canAdd ? 1 : 0));
        dest.writeByte((byte) (isPrivate ? 1 : 0));
        dest.writeByte((byte) (isProcessing ? 1 : 0));
        dest.writeByte((byte) (isLive ? 1 : 0));
        dest.writeByte((byte) (isUpcoming ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeParcelable(image, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getJsonType() {
        return "video";
    }

    @Nullable
    @Override
    public FlowLayout.LayoutParams overrideLayoutParams() {
        return null;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    private void calcThumb() {
        // Without an image, thumb stays null and the dimensions are left as given.
        if (image == null) return;
        thumb = image.getMaxVariantByWidth();

        // Dimensions are filled only when either one is 0, taking each variant that is wider or
        // taller than the current size. With 0x0 and variants 130x96 then 320x240, the first sets
        // 130x96 and the second replaces it.
        if (width == 0 || height == 0)
            for (Photo.PhotoVariant v : image.variants)
                if (v.width > width || v.height > height) {
                    width = v.width;
                    height = v.height;
                }
    }

    @Override
    public String getThumbURL() {
        // Prefers the chosen thumb, then the image's widest variant, and returns an empty string
        // when there is no image.
        return thumb == null ? image != null ? image.getMaxVariantByWidth().url : "" : thumb.url;
    }

    @Override
    public int getHeight() {
        // Defaults of 100 dp high and, in getWidth, 135 dp wide apply until setViewSize stores a
        // real size.
        if (displayH == 0) displayH = SVApp.dp(100);
        return displayH;
    }

    @Override
    public int getWidth() {
        if (displayW == 0) displayW = SVApp.dp(135);
        return displayW;
    }

    @Override
    public int getWidth(char c) {
        // Returns the source video width, not the display width; the char argument is not used.
        return width;
    }

    @Override
    public void setViewSize(float displayW, float displayH, boolean dropRest, boolean drawUnderFollowing) {
        this.displayW = Math.round(displayW);
        this.displayH = Math.round(displayH);
        this.breakAfter = dropRest;
        this.floating = drawUnderFollowing;
        this.hasSize = true;
        // Keeps the last variant in list order with either side no larger than the larger display
        // side. For a 300x200 slot and variants 130x96, 320x240 and 800x450, 320x240 wins because
        // its height of 240 fits. image must not be null here.
        float maxSize = Math.max(displayW, displayH);
        for (Photo.PhotoVariant v : image.variants)
            if (v.width <= maxSize || v.height <= maxSize) thumb = v;
    }

    @Override
    public boolean hasSize() {
        return hasSize;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }
}
