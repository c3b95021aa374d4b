/*
 * Builds a messages.setActivity request that announces typing or audio-message activity in a
 * conversation.
 */
package ru.quavorio.sovalite.im.api;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesSetActivity extends ApiRequest {

    public enum ActivityType{
        TYPING, AUDIOMESSAGE
    }

    public MessagesSetActivity(int peer_id, ActivityType type, int group_id) {
        super("messages.setActivity");
        // Ids from 1 to 1999999999 are sent as user_id; zero, negative and larger ids go as
        // peer_id.
        if(peer_id > 0 && peer_id < 2000000000) {
            param("user_id", peer_id);
        } else {
            param("peer_id", peer_id);
        }
        // The enum name is lowercased, so TYPING is sent as typing and AUDIOMESSAGE as
        // audiomessage.
        param("type", type.toString().toLowerCase());
        if(group_id != 0) param("group_id", group_id);
    }
}
