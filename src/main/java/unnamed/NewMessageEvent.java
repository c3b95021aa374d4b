/*
 * Builds a Message2 from a type-5 update array: id, flags, peer, time, text with a few HTML
 * entities decoded, and the extra objects at indexes 6 and 7. When index 7 reports forwarded
 * messages or attachments, the whole message is fetched by id with a blocking request instead.
 * Action and keyboard fields from index 6 are then added on top.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageEvent extends LongPollEvent {
    public Message2 message;

    @Override
    public void parse(JSONArray values) throws JSONException {
        // With messages set, the message is just looked up by id in the map and may be null.
        int id = values.getInt(1);
        if (hasMessages) {
            message = messages.get(id);
            return;
        }
        int flags = values.getInt(2);
        int peerId = values.getInt(3);
        // optLong gives 0 when no time is present.
        long utime = values.optLong(4);
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        String text = values.optString(5).replace("<br>", "\n").replace("&quot;", "\"")
                .replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");

        JSONObject vkExtra = values.optJSONObject(6);
        JSONObject extra = values.optJSONObject(7);
        int randId = values.optInt(8);

        Message2 msg = new Message2();
        msg.id = id;
        msg.peerId = peerId;
        msg.date = utime;
        msg.text = text;
        msg.randomId = randId;
        msg.attachments = new ArrayList<>();
        // Flag bit 1 marks the message unread and bit 2 marks it outgoing. A peer equal to the
        // current user id also counts as outgoing. Example: flags 3 gives unread and outgoing.
        msg.unread = (flags & 1) > 0;
        msg.out = ((flags & 2) > 0) || peerId == AccountManager.getCurrentId();

        if (vkExtra != null && vkExtra.has("from")) {
            // A non-numeric from value throws NumberFormatException, which parseEvent wraps in a
            // RuntimeException.
            msg.fromId = Integer.parseInt(vkExtra.optString("from"));
        } else {
            msg.fromId = msg.out ? AccountManager.getCurrentId() : peerId;
        }

        if ((extra != null && (extra.has("fwd") || extra.has("attach1_type")))) {
            try {
                // execSync blocks whichever thread calls parse, such as the long-poll thread. The
                // fetched message replaces every field set above. On failure, message stays null
                // and the event is still posted.
                msg = ((List<Message2>) new GetMessagesByIdRequest(sourceId, id)
                        .execSync()).get(0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        if (vkExtra != null && vkExtra.has("source_act")) {
            msg.actionType = vkExtra.optString("source_act");
            if (vkExtra.has("source_mid")) {
                msg.actionMemberId = Integer.parseInt(vkExtra.optString("source_mid"));
            }
            if (vkExtra.has("source_text")) {
                msg.actionText = vkExtra.optString("source_text");
            }
        }

        if (vkExtra != null && vkExtra.has("keyboard")) {
            msg.keyboard = new Message2.Keyboard(vkExtra.optJSONObject("keyboard"));
            // A keyboard without an author takes the message's fromId.
            if (msg.keyboard.authorId == 0) {
                msg.keyboard.authorId = msg.fromId;
            }
        }

        this.message = msg;
    }

    @Override
    public int getType() {
        return 5;
    }
}
