/*
 * Builds a messages.getById request for the given message ids. It turns the reply's items array
 * into Message2 objects, one per item, in reply order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetMessagesByIdRequest extends ApiRequest<List<Message2>> {

    public GetMessagesByIdRequest(int groupId, Integer... ids) {
        super("messages.getById");
        param("message_ids", TextUtils2.join(ids, ","));
        // group_id is sent only when groupId is nonzero.
        if (groupId != 0) param("group_id", groupId);
    }

    public List<Message2> parseMessages(Object r) throws JSONException {
        List<Message2> messages = new ArrayList<>();
        // items must be present, and each element must be an object, or getJSONObject throws
        // JSONException.
        JSONArray items = ((JSONObject) r).optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            messages.add(new Message2(items.getJSONObject(i)));
        }
        return messages;
    }

    @Override
    public List<Message2> parseResponse(Object r) throws JSONException {
        return parseMessages(r);
    }
}
