/*
 * Builds messages.send requests in two forms, a sticker message and a text message with
 * attachments and forwarded ids, and reads the reply as a bare integer. Both forms add reply_to
 * and group_id only when they are non-zero, and isPendingAvailable returns true for every
 * instance.
 */
package ru.quavorio.sovalite.im.api;

import java.util.List;

import org.json.JSONException;

import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesSend extends ApiRequest<Integer> {

    public MessagesSend(int peerId, int sticker_id, int replyTo, int random_id, int group_id){
        super("messages.send");
        param("peer_id", peerId);
        // Zero means no reply target, so the key is left out rather than sent as 0.
        if(replyTo != 0) param("reply_to", replyTo);
        param("random_id", random_id);
        if(group_id != 0) param("group_id", group_id);
        param("sticker_id", sticker_id);
    }

    /**
     * Chainable setter; call it after either constructor to add a payload string to the same
     * request.
     */
    public MessagesSend payload(String payload){
        param("payload", payload);
        return this;
    }

    public MessagesSend(int peerId, String message, List<Attachment> attachments, List<Integer> forwardMessages, int replyTo, int random_id, int group_id){
        super("messages.send");
        param("peer_id",peerId);
        param("message", message);
        StringBuilder attachment = new StringBuilder();
        // Joins each attachment's imSerialize text with commas and no trailing separator; an empty
        // list yields an empty string that is still sent as attachment.
        for (Attachment at: attachments){
            if(attachment.length() > 0)
                attachment.append(",");
            attachment.append(at.imSerialize());
        }

        param("attachment", attachment.toString());

        StringBuilder forwardedMessages = new StringBuilder();
        // Uses the same comma join for forwarded message ids, so [10, 11] becomes "10,11".
        for (int m:forwardMessages){
            if(forwardedMessages.length() > 0)
                forwardedMessages.append(",");
            forwardedMessages.append(m);
        }
        param("forward_messages", forwardedMessages.toString());
        if(replyTo != 0) param("reply_to", replyTo);
        param("random_id", random_id);
        if(group_id != 0) param("group_id", group_id);
    }

    @Override
    public Integer parseResponse(Object response) throws JSONException {
        // The reply is cast directly, so a non-integer response throws ClassCastException.
        return (Integer) response;
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }
}
