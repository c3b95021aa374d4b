/*
 * Uploads a local video through a post-source request instead of a plain upload server.
 * requestUploadUrl stores the source's owner, post and access key. parseResult ignores the upload
 * reply, looks up the video by those values and returns the first match. The video is marked as
 * streamed, and its Parcel form keeps only uri and video.
 */
package unnamed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;

public class VideoAttachment extends Attachment implements UploadableAttachment {
    public Uri uri;
    public Photo video;
    public int uploadId;
    public boolean fromWall;
    public boolean fromMessages;
    private GetPostSourceRequest.PostSourceResult postSource;
    /**
     * Class-wide counter. Each Uri-based instance takes the next value as uploadId and as
     * video.selectedIndex.
     */
    private static int idCounter = 0;

    public VideoAttachment(Uri uri) {
        this.uri = uri;
        video = new Photo(uri);
        this.uploadId = idCounter++;
        video.selectedIndex = uploadId;
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.video);
    }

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

    protected VideoAttachment(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        video = in.readParcelable(Photo.class.getClassLoader());
    }

    @Override
    public JSONObject getJson() {
        // A pending video stores no JSON fields.
        return new JSONObject();
    }

    @Override
    public boolean isStreamed() {
        return true;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public String getFormField() {
        return "video";
    }

    @Override
    public String getFileName() {
        return "video.mp4";
    }

    @Override
    public String getMimeType() {
        return "video/mp4";
    }

    @Override
    public String getType() {
        return "pending_video";
    }

    @Override
    public String requestUploadUrl(int groupId) throws IOException, JSONException {
        // The context is chosen in order: fromMessages wins over fromWall, and with neither set it
        // is "comment".
        postSource = new GetPostSourceRequest(fromMessages ? "messages" : fromWall ? "wall" : "comment").execSync();
        return postSource.uploadUrl;
    }

    @Override
    public Video parseResult(JSONObject result) throws IOException, JSONException {
        return uploadVideo(result);
    }

    public Video uploadVideo(JSONObject result) throws IOException, JSONException {
        // The video is addressed as owner_post_accessKey, so owner 10, post 20 and key "k" give
        // "10_20_k". postSource must already be set by requestUploadUrl.
        GetVideosRequest.VideosResult r = (GetVideosRequest.VideosResult) new GetVideosRequest(postSource.ownerId, 0, 1, 0, postSource.ownerId + "_" + postSource.postId + "_" + postSource.accessKey).withAccessKey(postSource.accessKey).execSync();
        return r.videos.get(0);
    }

    /**
     * Leaves the local file in place after sending.
     */
    @Override
    public void deleteTempFile() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getKey() {
        return null;
    }
}
