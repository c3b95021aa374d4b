package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads chat and user ids from array slots 1 and 2. Both are required and throw JSONException when
 * missing.
 */
public class ChatPairEvent extends LongPollEvent{
    public int chatId;
    public int userId;

    @Override
    public void parse(JSONArray arr) throws JSONException {
        chatId = arr.getInt(1);
        userId = arr.getInt(2);
    }

    @Override
    public int getType() {
        return 7;
    }
}
