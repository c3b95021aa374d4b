package unnamed;

import android.os.Parcel;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.audio.PlayerController;

public class Audio2 extends ActionAttachment {
    public static final Creator<Audio2> CREATOR = new Creator<Audio2>() {
        @Override
        public Audio2 createFromParcel(Parcel parcel) {
            return new Audio2(parcel);
        }

        @Override
        public Audio2[] newArray(int i) {
            return new Audio2[i];
        }
    };

    /**
     * The only state this class parcels and the source of every value it reports.
     */
    private Audio track;

    protected Audio2() {}

    public Audio2(Audio track) {
        this.track = track;
    }

    public Audio2(String type, JSONObject json) {
        super(type, json);
        track = new Audio(json);
    }

    public Audio getTrack() {
        return track;
    }

    @Override
    public String getType() {
        // Decided by the track's flag, so both the "audio" and "podcast" JSON types read back
        // correctly, also after unparcelling.
        return track.podcast ? "podcast" : "audio";
    }

    @Override
    public JSONObject getJson() throws JSONException {
        // Serialized fresh from the track, so it holds even when the Audio2(Audio) constructor was
        // used and no JSON was stored.
        return track.toJson();
    }

    /**
     * Only the track is read, matching writeToParcel, which writes only the track.
     */
    protected Audio2(Parcel parcel) {
        track = parcel.readParcelable(Audio.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(track, i);
    }

    @Override
    public CharSequence getTitleText() {
        return track.title;
    }

    @Override
    public CharSequence getSubtitleText() {
        return track.artist;
    }

    @Override
    public void onClick(View view) {
        // An empty URL alone does not block playback; only an empty URL on a track that AdLoader
        // also rejects shows the toast. Otherwise a one-item list plays from index 0.
        if (track.url.isEmpty() && !AdLoader.isAdEligible(track)) {
            Toast.makeText(view.getContext(), R.string.song_copyright, Toast.LENGTH_SHORT).show();
        } else PlayerController.play(Collections.singletonList(track), 0, true);
    }

    @Override
    public String getKey() {
        // Example: a non-podcast track with ownerId 5, audioId 7 and accessKey "k" gives
        // "audio5_7_k". With a null key there is no suffix.
        return (track.podcast ? "podcast" : "audio") + track.ownerId + "_" + track.audioId + (track.accessKey != null ? ("_" + track.accessKey) : "");
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_play_arrow_white_24dp;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
