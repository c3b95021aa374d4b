/*
 * Parses type 9 events: slot 1 is stored negated as the peer id, so 123 becomes -123, and slot 2
 * enables only when it equals 1.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationFlagEvent extends LongPollEvent {
    public int peerId;
    public boolean enabled;

    @Override
    public void parse(JSONArray arr) throws JSONException {
        peerId = -arr.getInt(1);
        enabled = arr.getInt(2) == 1;
    }

    @Override
    public int getType() {
        return 9;
    }
}
