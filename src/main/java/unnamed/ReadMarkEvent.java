/*
 * Parses type 6 events: peer and message ids from slots 1 and 2 are required and throw
 * JSONException when missing, while the slot-3 timestamp defaults to 0.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

public class ReadMarkEvent extends LongPollEvent {
    public int peerId;
    public int messageId;
    public long timestamp;

    @Override
    public void parse(JSONArray arr) throws JSONException {
        peerId = arr.getInt(1);
        messageId = arr.getInt(2);
        timestamp = arr.optLong(3);
    }

    @Override
    public int getType() {
        return 6;
    }
}
