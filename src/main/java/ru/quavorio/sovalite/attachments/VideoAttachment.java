/*
 * Models one video attachment, built either from a JSON object or from a Parcel, and shows it in a
 * list row as a rounded thumbnail with its duration that opens the video when tapped. createView
 * only inflates and styles the layout, and bind fills it in and sets the click handler. On a tap,
 * getUrl picks the player link or the best MP4 file. If that yields nothing, the video is
 * requested again through VideoGet and the first result's URL is opened. The Parcel constructor
 * and writeToParcel must read and write the fields in the same order.
 */
package ru.quavorio.sovalite.attachments;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.video.VideoGet;
import ru.quavorio.sovalite.utils.general.TextUtils;

public class VideoAttachment extends Attachment implements RecyclableAttachment {
    public int id;
    public int ownerId;
    public String title;
    public String description;
    public int duration;
    public String photo130;
    public String photo320;
    public String photo640;
    public String photo800;
    public String photo1280;
    public String firstFrame130;
    public String firstFrame320;
    public String firstFrame640;
    public String firstFrame800;
    public String firstFrame1280;
    public long date;
    public long addingDate;
    public int views;
    public int comments;
    public String player;
    public String platform;
    public boolean canEdit;
    public boolean canAdd;
    public boolean isPrivate;
    public String accessKey;
    public boolean isProcessing;
    public boolean isLive;
    public boolean isUpcoming;
    public boolean isFavorite;
    /**
     * These default to empty strings because the JSON constructor only overwrites them when a
     * "files" object is present, and getUrl calls isEmpty on them.
     */
    public String mp4_240 = "";
    public String mp4_360 = "";
    public String mp4_480 = "";
    public String mp4_720 = "";
    public String mp4_1080 = "";
    public String hls = "";
    public int width;
    public int height;

    /**
     * Reads in exactly the order writeToParcel writes: longs, ints, strings, then the booleans as
     * single bytes. Adding or moving a field in one method without the other shifts every later
     * value.
     */
    protected VideoAttachment(Parcel in) {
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
        photo130 = in.readString();
        photo320 = in.readString();
        photo640 = in.readString();
        photo800 = in.readString();
        photo1280 = in.readString();
        firstFrame130 = in.readString();
        firstFrame320 = in.readString();
        firstFrame640 = in.readString();
        firstFrame800 = in.readString();
        firstFrame1280 = in.readString();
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
    }

    /**
     * Missing keys give 0, false or an empty string through the opt methods. Most flags arrive as
     * integers and are true only when equal to 1, so "can_edit":1 gives true while 0 or an absent
     * key gives false. is_favorite is read as a JSON boolean, and width and height stay 0 here.
     */
    public VideoAttachment(JSONObject object) {
        Log.d("sova", "Parsing video " + object.toString());
        id = object.optInt("id");
        ownerId = object.optInt("owner_id");
        title = object.optString("title");
        description = object.optString("description");
        duration = object.optInt("duration");
        photo130 = object.optString("photo_130");
        photo320 = object.optString("photo_320");
        photo640 = object.optString("photo_640");
        photo800 = object.optString("photo_800");
        photo1280 = object.optString("photo_1280");
        firstFrame130 = object.optString("first_frame_130");
        firstFrame320 = object.optString("first_frame_320");
        firstFrame640 = object.optString("first_frame_640");
        firstFrame800 = object.optString("first_frame_800");
        firstFrame1280 = object.optString("first_frame_1280");
        date = object.optLong("date");
        addingDate = object.optLong("adding_date");
        views = object.optInt("views");
        comments = object.optInt("comments");
        player = object.optString("player");
        platform = object.optString("platform");
        canEdit = object.optInt("can_edit") == 1;
        canAdd = object.optInt("can_add") == 1;
        isPrivate = object.optInt("is_private") == 1;
        accessKey = object.optString("access_key");
        isProcessing = object.optInt("processing") == 1;
        isLive = object.optInt("live") == 1;
        isUpcoming = object.optInt("upcoming") == 1;
        isFavorite = object.optBoolean("is_favorite");

        // Without a "files" object, all six stream fields keep their "" defaults, so getUrl
        // returns "" unless platform is set.
        JSONObject files = object.optJSONObject("files");
        if (files != null) {
            mp4_240 = files.optString("mp4_240");
            mp4_360 = files.optString("mp4_360");
            mp4_480 = files.optString("mp4_480");
            mp4_720 = files.optString("mp4_720");
            mp4_1080 = files.optString("mp4_1080");
            hls = files.optString("hls");
        }
    }

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getResources().getString(R.string.video);
    }

    /**
     * A non-empty platform selects the player link. Otherwise it takes the highest MP4 quality
     * present, from 1080 down to 240. For example, with mp4_1080 "" and mp4_720 "a", it returns
     * "a". When every field is empty it returns mp4_240, which is "", and bind treats that as the
     * signal to fetch the video. hls is never chosen.
     */
    final String getUrl() {
        return !platform.isEmpty() ? player :
                (!mp4_1080.isEmpty() ? mp4_1080 :
                        (!mp4_720.isEmpty() ? mp4_720 :
                                (!mp4_480.isEmpty() ? mp4_480 :
                                        (!mp4_360.isEmpty() ? mp4_360 : mp4_240))));
    }

    /**
     * Inflates attach_video without attaching it to the parent and rounds the thumbnail corners by
     * the message_radius dimension. Texts, the image and the click handler are set later in bind.
     */
    public View createView(ViewGroup parent) {
        View videoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attach_video, parent, false);
        SimpleDraweeView photo = videoView.findViewById(R.id.video_image);
        photo.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(parent.getResources().getDimensionPixelSize(R.dimen.message_radius)));
        return videoView;
    }

    @Override
    public View createView(ViewGroup parent, boolean isSingle, boolean isReply) {
        // isSingle and isReply have no effect on the layout.
        return createView(parent);
    }

    @Override
    public void bind(View holder, boolean isReply) {
        SimpleDraweeView photo = holder.findViewById(R.id.video_image);
        TextView videoDuration = holder.findViewById(R.id.tv_video_duration);
        videoDuration.setText(TextUtils.formatDuration(duration));
        // Uses the largest non-empty thumbnail, checking from 1280 down to 320. photo130 is used
        // as the last choice even when it is empty.
        photo.setImageURI(!photo1280.isEmpty() ? photo1280 :
                (!photo800.isEmpty() ? photo800 : (!photo640.isEmpty() ? photo640 :
                        (!photo320.isEmpty() ? photo320 : photo130))));
        holder.setOnClickListener(v -> {
            // A one-element array lets the async callback replace the URL that the open lambda
            // reads, since captured locals must be effectively final.
            final String[] url = {getUrl()};
            Runnable open = () -> {
                Log.d("sova", "Opening video with url " + url[0]);
                // Covers the case where the refetched video also has no usable URL, so no intent
                // is started with an empty Uri.
                if (url[0].isEmpty()) {
                    return;
                }
                holder.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url[0])));
            };
            if (url[0].isEmpty()) {
                // The video identifier is "owner_id" + "_" + "id", with "_accessKey" appended when
                // a key exists. For example, ownerId -5, id 42 and key "k" give "-5_42_k".
                new VideoGet(ownerId, 0, 1, 0, ownerId + "_" + id +
                        (!accessKey.isEmpty() ? "_" + accessKey : ""))
                        .exec(new ApiCallback<VideoGet.Result>() {
                            @Override
                            public void onSuccess(VideoGet.Result res) {
                                // An empty result leaves the tap without effect.
                                if (res.videos.isEmpty()) {
                                    return;
                                }
                                // Runs the fetched video's own getUrl, so the same platform-first
                                // and quality order applies.
                                url[0] = res.videos.get(0).getUrl();
                                open.run();
                            }

                            @Override
                            public void onFailed(Exception e) {
                                // A failed request is only printed, and nothing is opened.
                                e.printStackTrace();
                            }
                        });
            } else {
                open.run();
            }
        });
    }

    /**
     * Restores instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<VideoAttachment> CREATOR = new Parcelable.Creator<VideoAttachment>() {
        @Override
        public VideoAttachment createFromParcel(Parcel in) {
            return new VideoAttachment(in);
        }

        @Override
        public VideoAttachment[] newArray(int size) {
            return new VideoAttachment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor one-for-one.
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
        dest.writeString(photo130);
        dest.writeString(photo320);
        dest.writeString(photo640);
        dest.writeString(photo800);
        dest.writeString(photo1280);
        dest.writeString(firstFrame130);
        dest.writeString(firstFrame320);
        dest.writeString(firstFrame640);
        dest.writeString(firstFrame800);
        dest.writeString(firstFrame1280);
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
        // Booleans are written as bytes 1 or 0, and the constructor reads any nonzero byte as
        // true.
        dest.writeByte((byte) (isFavorite ? 1 : 0));
    }

    @Override
    public String imSerialize() {
        return "video";
    }
}
