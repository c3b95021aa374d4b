package unnamed;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * A podcast episode: an audio object that carries "podcast_info" (cover, description, post).
 * It is handed to the player and the track sheet as an Audio.
 */
public class PodcastEpisode extends Audio {

    public PodcastEpisode(JSONObject o) {
        super(o);
    }

    protected PodcastEpisode(Parcel in) {
        super(in);
    }

    public static final Creator<PodcastEpisode> CREATOR = new Creator<PodcastEpisode>() {
        @Override
        public PodcastEpisode createFromParcel(Parcel in) {
            return new PodcastEpisode(in);
        }

        @Override
        public PodcastEpisode[] newArray(int size) {
            return new PodcastEpisode[size];
        }
    };
}
