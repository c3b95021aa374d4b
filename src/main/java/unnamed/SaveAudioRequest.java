package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * audio.save: stores an uploaded audio file (the upload server's server, audio and hash) as a
 * track of the current account.
 */
public class SaveAudioRequest extends ApiRequest<Audio> {

    public SaveAudioRequest(String server, String audio, String hash) {
        super("audio.save");
        param("server", server);
        param("audio", audio);
        param("hash", hash);
    }

    public SaveAudioRequest withTags(String title, String artist) {
        param("title", title);
        param("artist", artist);
        return this;
    }

    @Override
    public Audio parseResponse(Object response) {
        return new Audio((JSONObject) response);
    }
}
