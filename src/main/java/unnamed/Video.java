/*
 * Video attachment parsed from JSON or a Parcel, holding metadata, MP4 URLs per quality, an HLS
 * URL and a preview Photo. After either constructor, updateSize picks the widest preview size and
 * fills in width and height from the preview sizes when either is zero. As a grid item, setBounds
 * stores the cell size and switches to a preview size fitting that cell; bindView then shows that
 * preview and the formatted duration. openVideo chooses between the in-app VideoActivity, an
 * external player URL, or a request that fetches the player URL.
 */
package unnamed;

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

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.video.VideoActivity;
import ru.quavorio.sovalite.view.FlowLayout;

public class Video extends Attachment implements AttachmentRenderer, AttachmentGridLayout.LayoutItem {
    /**
     * width and height come from JSON or the parcel. When either is zero, updateSize takes them
     * from the preview sizes.
     */
    public int id, ownerId, duration, views, comments, height, width;
    public String title, description, player, platform, accessKey;
    /**
     * The URLs default to "" so getBestUrl's isEmpty checks hold when the JSON has no "files"
     * object.
     */
    public String url240 = "";
    public String url360 = "";
    public String url480 = "";
    public String url720 = "";
    public String url1080 = "";
    public long date, addingDate;
    public String hlsUrl = "";
    public boolean canEdit, canAdd, isPrivate, processing, live, upcoming, favorite;
    public Photo image;
    /**
     * The preview size shown. updateSize sets it to the widest size, and setBounds may replace it.
     */
    public Photo.PhotoSize currentFile;
    /**
     * Zero means setBounds has not stored a size yet, and getLayoutWidth and getLayoutHeight then
     * fall back to defaults.
     */
    private int cachedWidth;
    private int cachedHeight;
    /**
     * width divided by height. It is computed by the constructors and recomputed in updateSize
     * when a side was zero.
     */
    private float aspectRatio;
    private boolean sizeKnown;
    private boolean fullscreen;
    private boolean selectable;

    /**
     * Reads in writeToParcel's order. aspectRatio and currentFile are not parceled and are rebuilt
     * at the end.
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
        url240 = in.readString();
        url360 = in.readString();
        url480 = in.readString();
        url720 = in.readString();
        url1080 = in.readString();
        hlsUrl = in.readString();
        canEdit = in.readByte() != 0;
        canAdd = in.readByte() != 0;
        isPrivate = in.readByte() != 0;
        processing = in.readByte() != 0;
        live = in.readByte() != 0;
        upcoming = in.readByte() != 0;
        favorite = in.readByte() != 0;
        image = in.readParcelable(Photo.class.getClassLoader());
        aspectRatio = (float) width / height;
        updateSize();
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

    public Video(String type, JSONObject resp) {
        super(type, resp);
        id = resp.optInt("id");
        ownerId = resp.optInt("owner_id");
        title = resp.optString("title");
        description = resp.optString("description");
        duration = resp.optInt("duration");
        // Without an "image" key, image stays null and updateSize sets currentFile to null.
        if (resp.has("image")) {
            image = new Photo().addSizes(resp.optJSONArray("image"));
        }
        date = resp.optLong("date");
        addingDate = resp.optLong("adding_date");
        views = resp.optInt("views");
        comments = resp.optInt("comments");
        player = resp.optString("player");
        platform = resp.optString("platform");
        // Only the value 1 counts as true for these flags, while is_favorite is read as a JSON
        // boolean.
        canEdit = resp.optInt("can_edit") == 1;
        canAdd = resp.optInt("can_add") == 1;
        isPrivate = resp.optInt("is_private") == 1;
        accessKey = resp.optString("access_key");
        processing = resp.optInt("processing") == 1;
        live = resp.optInt("live") == 1;
        upcoming = resp.optInt("upcoming") == 1;
        favorite = resp.optBoolean("is_favorite");

        JSONObject files = resp.optJSONObject("files");
        if (files != null) {
            url240 = files.optString("mp4_240");
            url360 = files.optString("mp4_360");
            url480 = files.optString("mp4_480");
            url720 = files.optString("mp4_720");
            url1080 = files.optString("mp4_1080");
            hlsUrl = files.optString("hls");
        }

        width = resp.optInt("width");
        height = resp.optInt("height");
        // Computed before updateSize, which replaces it when width or height is zero.
        aspectRatio = (float) width / height;
        updateSize();
    }

    public Video(JSONObject resp) {
        this("video", resp);
    }

    private void updateSize() {
        if (image == null) {
            currentFile = null;
            return;
        }
        currentFile = image.getWidest();
        if (width == 0 || height == 0) {
            for (Photo.PhotoSize size : image.sizes) {
                // A size is taken when either side exceeds the current values. For example, sizes
                // 130x96, 320x240, 800x450, 604x604 starting from 0x0 end at 604x604, because 604
                // is taller than 450.
                if (size.width > width || size.height > height) {
                    width = size.width;
                    height = size.height;
                }
            }
            aspectRatio = (float) width / height;
        }
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getResources().getString(R.string.video);
    }

    @Override
    public String getKey() {
        // For example, owner 12, id 34 and an empty access key give "video12_34".
        return "video" + ownerId + "_" + id + (accessKey.isEmpty() ? "" : "_" + accessKey);
    }

    public String getBestUrl() {
        // Returns the first non-empty URL from 1080 down to 360. If all of those are empty it
        // returns url240, which may itself be empty.
        return url1080.isEmpty() ? (url720.isEmpty() ? (url480.isEmpty() ? (url360.isEmpty() ? url240 : url360) : url480) : url720) : url1080;
    }

    @Override
    public View createView(ViewGroup parent, boolean forwarded, boolean media) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
        // Corner rounding is applied only when the view is created in media mode.
        if (media) {
            SimpleDraweeView draweeView = root.findViewById(R.id.preview);
            draweeView.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(parent.getResources().getDimension(R.dimen.sticker_corner_size)));
        }
        return root;
    }

    @Override
    public void bindView(AttachmentHolder binder, boolean msgOut, View view) {
        SimpleDraweeView draweeView = view.findViewById(R.id.preview);
        TextView durationText = view.findViewById(R.id.duration);
        durationText.setText(TextUtils2.formatDuration(duration));
        draweeView.setImageURI(getPreviewUrl());
        // A click opens the video the same way openVideo does.
        view.setOnClickListener(this::onItemClick);
    }

    private void onItemClick(View view) {
        openVideo(view.getContext());
    }

    public void openVideo(Context ctx) {
        // An empty platform opens VideoActivity with the key. Otherwise the stored player URL is
        // opened, or fetched when it is empty.
        if (platform.isEmpty()) {
            Intent intent = new Intent(ctx, VideoActivity.class);
            // The cast requires ctx to be an Activity. The result comes back with request code
            // 535.
            intent.putExtra("video", getKey());
            ((Activity) ctx).startActivityForResult(intent, 535);
        } else if (!player.isEmpty()) {
            // Opens the URL with whatever app handles ACTION_VIEW for it.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(player)));
        } else {
            // substring(5) drops the "video" prefix, so "video-1_456_abc" becomes "-1_456_abc".
            // The player URL is taken from the first returned video; nothing opens when none is
            // returned.
            new GetVideosRequest(ownerId, 0, 1, 0, getKey().substring(5)).withAccessKey(accessKey).exec(new ApiCallback<GetVideosRequest.VideosResult>() {
                @Override
                public void onSuccess(GetVideosRequest.VideosResult result) {
                    if (!result.videos.isEmpty())
                        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.videos.get(0).player)));
                }

                @Override
                public void onFailed(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void bindTo(Context ctx, FlowLayout attachmentsView, int index, ArrayList<AttachmentGridLayout.LayoutItem> items) {
        openVideo(ctx);
    }

    @Override
    public AttachmentGridLayout.SizeListener createView(AttachmentHolder binder, ViewGroup attachmentsView, Context context) {
        // The view obtained from the binder must implement SizeListener, or this cast throws.
        return (AttachmentGridLayout.SizeListener) binder.obtainView(this, attachmentsView);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
        dest.writeString(url240);
        dest.writeString(url360);
        dest.writeString(url480);
        dest.writeString(url720);
        dest.writeString(url1080);
        dest.writeString(hlsUrl);
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canAdd ? 1 : 0));
        dest.writeByte((byte) (isPrivate ? 1 : 0));
        dest.writeByte((byte) (processing ? 1 : 0));
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeByte((byte) (upcoming ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
        // Written last, matching readParcelable at the end of the Parcel constructor.
        dest.writeParcelable(image, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public float getAspectRatio() {
        return aspectRatio;
    }

    public String getPreviewUrl() {
        // Falls back to the widest size when no size is chosen, and to "" when there is no image.
        return currentFile == null ? (image == null || image.getWidest() == null) ? "" : image.getWidest().url : currentFile.url;
    }

    @Override
    public int getLayoutHeight() {
        // Defaults to 100 dp, and to 135 dp for the width, until setBounds stores a nonzero size.
        if (cachedHeight == 0)
            cachedHeight = SVApp.dpToPx(100);
        return cachedHeight;
    }

    @Override
    public int getLayoutWidth() {
        if (cachedWidth == 0)
            cachedWidth = SVApp.dpToPx(135);
        return cachedWidth;
    }

    @Override
    public int getSizeFor(char direction) {
        // The direction argument is ignored, so the width is returned for either direction.
        return width;
    }

    /**
     * The selectable flag is kept and returned by isSelectable. currentFile becomes
     * the last size with either side at most the larger bound; it is unchanged if none fits.
     * Requires a non-null image.
     */
    @Override
    public void setBounds(float itemWidth, float itemHeight, boolean fullscreen, boolean selectable) {
        // Math.round turns a width of 134.6 into 135.
        cachedWidth = Math.round(itemWidth);
        cachedHeight = Math.round(itemHeight);
        this.fullscreen = fullscreen;
        this.selectable = selectable;
        sizeKnown = true;
        // Example: for 300x200 bounds the limit is 300. With sizes 130x96, 320x240, 800x450, the
        // 320x240 size fits because 240 <= 300, and 800x450 does not, so 320x240 becomes
        // currentFile.
        float size = Math.max(itemWidth, itemHeight);
        for (Photo.PhotoSize size1 : image.sizes) {
            if (size1.width <= size || size1.height <= size) {
                currentFile = size1;
            }
        }
    }

    @Override
    public boolean isExpandable() {
        return fullscreen;
    }

    @Override

    public boolean isSelectable() {
        return selectable;
    }
}
