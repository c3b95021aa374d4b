/*
 * Parses type 8 events into a negated slot-1 id, flags and an optional timestamp.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

public class ProfileEvent extends LongPollEvent {
    public int groupId;
    public int flags;
    public long timestamp;

    @Override
    public void parse(JSONArray arr) throws JSONException {
        groupId = -arr.getInt(1);
        // Integer division by 256 drops the low eight bits, so 768 gives 3; a missing slot gives
        // 0.
        flags = arr.optInt(2) / 256;
        timestamp = arr.optLong(3);
    }

    @Override
    public int getType() {
        return 8;
    }
}
