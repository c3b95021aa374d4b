package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardedMessageEvent extends LongPollEvent {
    public Message2 message;
    public boolean cacheMessage = true;

    public ForwardedMessageEvent copy() {
        ForwardedMessageEvent event = new ForwardedMessageEvent();
        event.message = message;
        event.cacheMessage = cacheMessage;
        event.messages = messages;
        event.hasMessages = hasMessages;
        event.silent = silent;
        event.sourceId = sourceId;
        return event;
    }

    /**
     * Builds the message into a local variable and assigns the field only at the end.
     */
    @Override
    public void parse(JSONArray arr) throws JSONException {
        int messageId = arr.getInt(1);
        if(hasMessages) {
            message = messages.get(messageId);
            return;
        }
        int flags = arr.getInt(2);
        int peerId = arr.getInt(3);
        long timestamp = arr.optLong(4);
        // &amp; is decoded last so that "&amp;lt;" becomes the literal "&lt;" and not "<".
        String text = arr.optString(5)
                .replace("<br>", "\n")
                .replace("&quot;", "\"")
                .replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&amp;", "&");
        JSONObject extra = arr.optJSONObject(6);
        JSONObject fwdJson = arr.optJSONObject(7);
        int randomId = arr.optInt(8);
        Message2 message = new Message2();
        message.id = messageId;
        message.peerId = peerId;
        message.date = timestamp;
        message.text = text;
        message.randomId = randomId;
        message.attachments = new ArrayList<>();
        // Flag bit 1 marks unread and bit 2 marks outgoing.
        message.unread = (flags & 1) > 0;
        // A peer equal to the current account also counts as outgoing.
        message.out = (flags & 2) > 0 || peerId == AccountManager.getCurrentId();
        if (extra != null && extra.has("from")) {
            // Integer.parseInt throws NumberFormatException on a non-numeric "from".
            message.fromId = Integer.parseInt(extra.optString("from"));
        } else {
            message.fromId = message.out ? AccountManager.getCurrentId() : peerId;
        }
        // With forwards or attachments, the whole message is replaced by the fetched copy. The
        // action and keyboard data below are then applied to that copy, or to the parsed message
        // when the fetch fails.
        if (fwdJson != null && (fwdJson.has("fwd") || fwdJson.has("attach1_type"))) {
            try {
                List<Message2> messages = new GetMessagesByIdRequest(sourceId, messageId).execSync();
                message = messages.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (extra != null && extra.has("source_act")) {
            message.actionType = extra.optString("source_act");
            if (extra.has("source_mid")) message.actionMemberId = Integer.parseInt(extra.optString("source_mid"));
            if (extra.has("source_text")) message.actionText = extra.optString("source_text");
        }
        if (extra != null && extra.has("keyboard")) {
            message.keyboard = new Message2.Keyboard(extra.optJSONObject("keyboard"));
            // A keyboard with no author is attributed to the message sender.
            if (message.keyboard.authorId == 0)
                message.keyboard.authorId = message.fromId;
        }
        this.message = message;
    }

    @Override
    public int getType() {
        return 4;
    }
}
