/*
 * Builds messages.send calls, either for a sticker or for text with attachments and forwarded
 * messages, and returns the sent message id by casting the reply to Integer. Optional reply and
 * group parameters are sent only when non-zero, and setPayload can be chained on either form.
 */
package unnamed;

import java.util.List;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SendMessageRequest extends ApiRequest {

    @Override
    public Object parseResponse(Object responseRaw) {

        return parseMessageId(responseRaw);
    }

    public SendMessageRequest(int peerId, int stickerId, int replyTo, int randomId,
                              int groupId)
    {
        super("messages.send");
        param("peer_id", peerId);
        // 0 means no reply and leaves out reply_to.
        if(replyTo != 0)
            param("reply_to", replyTo);
        param("random_id", randomId);
        if (groupId != 0)
            param("group_id", groupId);
        param("sticker_id", stickerId);
    }

    public SendMessageRequest setPayload(String payload) {
        param("payload", payload);
        return this;
    }

    public SendMessageRequest(int peerId, String message, List<Attachment> attachments,
                              List<Integer> forwards, int replyTo, int randomId,
                              int groupId)
    {
        super("messages.send");
        param("peer_id", peerId);
        param("message", message);
        StringBuilder builder = new StringBuilder();
        // Attachment keys are joined with commas; attachment is sent even when the list is empty,
        // as "".
        for(Attachment a : attachments)
        {
            if(builder.length() > 0)
                builder.append(",");
            builder.append(a.getKey());
        }
        param("attachment", builder.toString());
        // Добавится при пересылке сообщения
        builder = new StringBuilder();
        // Forwarded ids [10, 11] become "10,11"; an empty list sends no forward_messages.
        for(int i : forwards)
        {
            if(builder.length() > 0)
                builder.append(",");
            builder.append(i);
        }
        if(!builder.toString().isEmpty())
            param("forward_messages", builder.toString());
        if(replyTo != 0)
            param("reply_to", replyTo);
        param("random_id", randomId);
        if (groupId != 0)
            param("group_id", groupId);
    }

    public Integer parseMessageId(Object response)
    {
        return (Integer) response;
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
