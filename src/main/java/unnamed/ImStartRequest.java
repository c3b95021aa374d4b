/*
 * Sends the a_start action for a peer and extracts the hash and flags from the reply; ImRequest
 * stores that hash for later hashed requests.
 */
package unnamed;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class ImStartRequest extends ImRequest {

    public ImStartRequest(int peerId) {
        super("a_start", peerId);
    }

    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseStart(response);
    }

    public StartResult parseStart(Object resp) throws JSONException {
        StartResult result = new StartResult();
        String response = (String) resp;
        JSONObject jsonObject;
        // A reply beginning with the four characters of the comment opener is cut after them and
        // read from the first object of payload's second entry; any other reply is searched with
        // jsonPattern.
        if (response.startsWith("<!--")) {
            String json = response.substring(4);
            jsonObject = new JSONObject(json).getJSONArray("payload").getJSONArray(1).getJSONObject(0);
        } else {
            Matcher m = jsonPattern.matcher(response);
            if (m.find()) {
                String json = m.group(1);
                jsonObject = new JSONObject(json);
            } else jsonObject = new JSONObject();
        }
        result.hash = jsonObject.getString("hash");
        result.flags = jsonObject.getJSONObject("data").getInt("flags");
        return result;
    }

    public static class StartResult {
        public String hash;
        public int flags;
    }
}
