/*
 * Fetches one page of a group's board topics, with author data and 150-character previews, and
 * turns the response into a TopicsResult holding topics, profiles, groups and two flags.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetTopicsRequest extends ApiRequest {
    @Override
    public Object parseResponse(Object response) throws JSONException {
        return parseTopics(response);
    }

    public GetTopicsRequest(int groupId, int offset, int count) {
        super("board.getTopics");
        param("group_id", groupId);
        param("offset", offset);
        param("count", count);
        param("extended", true);
        param("preview", 2);
        param("preview_length", 150);
    }

    /**
     * The response is cast to a JSONObject, so a reply of another type throws ClassCastException.
     */
    public TopicsResult parseTopics(Object resp) throws JSONException {
        JSONObject response = (JSONObject) resp;
        TopicsResult topics = new TopicsResult();
        // Both flags are true only when the field equals 1; absent keys give false.
        topics.canAddTopics = response.optInt("can_add_topics") == 1;
        topics.defaultOrder = response.optInt("default_order") == 1;
        // The topic list is built from the whole response object, while profiles and groups are
        // built from their own arrays.
        topics.topics = new PagedList<BoardTopic>(response, BoardTopic.class);
        // A missing profiles or groups key gives an empty list rather than null, so callers can
        // iterate without null checks.
        if (response.has("profiles")) {
            topics.profiles = new PagedList<UserProfile>(response.optJSONArray("profiles"), UserProfile.class);
        } else topics.profiles = new PagedList<>();
        if (response.has("groups")) {
            topics.groups = new PagedList<UserProfile>(response.optJSONArray("groups"), UserProfile.class);
        } else topics.groups = new PagedList<>();
        return topics;
    }

    public static class TopicsResult {
        public PagedList<BoardTopic> topics;
        public PagedList<UserProfile> profiles;
        public PagedList<UserProfile> groups;
        public boolean canAddTopics;
        public boolean defaultOrder;
    }
}
