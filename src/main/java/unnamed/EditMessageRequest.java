/*
 * Builds a messages.edit request that replaces a message's text and attachments and keeps its
 * forwards and snippets.
 */
package unnamed;

import java.util.List;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class EditMessageRequest extends ApiRequest<Integer> {

    public EditMessageRequest(int messageId, int peerId, String text, List<Attachment> attachments, int groupId) {
        super("messages.edit");
        param("message_id", messageId);
        param("peer_id", peerId);
        param("message", text);
        // Joins attachment keys with commas and no trailing comma, so keys a and b give a,b. An
        // empty list sends an empty attachment string.
        StringBuilder keys = new StringBuilder();
        for (Attachment att : attachments) {
            if (keys.length() > 0) keys.append(",");
            keys.append(att.getKey());
        }
        param("attachment", keys.toString());
        param("keep_forward_messages", true);
        param("keep_snippets", true);
        if (groupId != 0) param("group_id", groupId);
    }

    @Override
    public Integer parseResponse(Object r) {
        return (Integer) r;
    }
}
