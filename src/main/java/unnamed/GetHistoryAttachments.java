/*
 * Asks for attachments of one media type in a conversation, up to 100 at a time, and returns them
 * with a cursor for the next page. parseAttachments reads that cursor from next_from; it goes back
 * into the constructor as startFrom for the following request.
 */
package unnamed;

import java.util.List;

import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class GetHistoryAttachments extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) {
        return parseAttachments(resp);
    }

    public GetHistoryAttachments(int groupId, int peerId, MediaType2 type, String startFrom) {
        super("messages.getHistoryAttachments");
        if (groupId != 0)
            param("group_id", groupId);
        param("peer_id", peerId);
        // A null startFrom leaves the cursor out, which requests the first page.
        if (startFrom != null)
            param("start_from", startFrom);
        // The enum constant's name is sent in lower case, so PHOTO becomes "photo".
        param("media_type", type.toString().toLowerCase());
        param("photo_sizes", true);
        param("count", 100);
    }

    public AttachmentsResult parseAttachments(Object response) {
        JSONObject r = (JSONObject) response;
        AttachmentsResult res = new AttachmentsResult();
        // optString does not throw when next_from is missing.
        res.nextFrom = r.optString("next_from");
        res.attachments = new PagedList<>(r.optJSONArray("items"), PeerMediaFragment.AttachmentMessage.class);
        return res;
    }

    public enum MediaType2 {
        PHOTO, VIDEO, AUDIO, DOC, LINK, MARKET, WALL, SHARE
    }

    public static class AttachmentsResult {
        public String nextFrom;
        public List<PeerMediaFragment.AttachmentMessage> attachments;
    }
}
