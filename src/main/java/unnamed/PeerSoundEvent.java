/*
 * Parses update 114 from the object at index 1, reading the peer id, the sound state and
 * disabled_until. Sound counts as on only when the value is exactly 1, and missing keys give 0 or
 * false.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerSoundEvent extends LongPollEvent {
    public int peerId;
    public boolean sound;
    public int disabledUntil;

    @Override
    public void parse(JSONArray values) throws JSONException {
        JSONObject obj = values.getJSONObject(1);
        peerId = obj.optInt("peer_id");
        sound = obj.optInt("sound") == 1;
        disabledUntil = obj.optInt("disabled_until");
    }

    @Override
    public int getType() {
        return 114;
    }
}
