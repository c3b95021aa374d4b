/*
 * Requests the connection data for the long-poll server and copies key, server, ts and pts into a
 * LongPollServer.
 */
package unnamed;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetLongPollServer extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) {
        return parseLongPollServer(resp);
    }

    public GetLongPollServer(int groupId) {
        super("messages.getLongPollServer");
        param("lp_version", 3);
        // pts is asked for only without a group; groupId 7 sends need_pts 0 and group_id 7.
        param("need_pts", groupId == 0 ? 1 : 0);
        if (groupId != 0)
            param("group_id", groupId);
    }

    /**
     * Missing keys do not throw: ts and pts become 0 through optInt.
     */
    public LongPollServer parseLongPollServer(Object response) {
        JSONObject r = (JSONObject) response;
        LongPollServer lps = new LongPollServer();
        lps.key = r.optString("key");
        lps.server = r.optString("server");
        lps.ts = r.optInt("ts");
        lps.pts = r.optInt("pts");
        return lps;
    }

    public static class LongPollServer {
        public String key, server;
        public int ts, pts;
    }
}
