package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the peer id and the outgoing read message id from array slots 1 and 2. Both are required
 * and throw JSONException when missing.
 */
public class ChatPairEvent extends LongPollEvent{
    public int peerId;
    public int messageId;

    @Override
    public void parse(JSONArray arr) throws JSONException {
        peerId = arr.getInt(1);
        messageId = arr.getInt(2);
    }

    @Override
    public int getType() {
        return 7;
    }
}
