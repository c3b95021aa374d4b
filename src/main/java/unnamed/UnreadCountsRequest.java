/*
 * Requests the message and notification counters and parses them into a Counters holder; a key
 * missing from an object reply reads as 0 through optInt.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class UnreadCountsRequest extends ApiRequest {
    public UnreadCountsRequest() {
        super("account.getCounters");
        param("filter", "messages,notifications");
    }

    @Override
    public Object parseResponse(Object response) {
        return parseCounters(response);
    }

    public Counters parseCounters(Object response) {
        Counters counters = new Counters();
        if (response instanceof JSONArray) return counters; // an array response yields empty counters
        JSONObject responseObj = (JSONObject) response;
        counters.messages = responseObj.optInt("messages");
        counters.notifications = responseObj.optInt("notifications");
        return counters;
    }

    /**
     * A non-static inner holder tied to its request, whose counts default to 0.
     */
    public class Counters {
        public int messages;
        public int notifications;
    }
}
