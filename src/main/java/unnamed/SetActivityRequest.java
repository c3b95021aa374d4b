/*
 * Sends a typing or voice-message activity for one peer, adding group_id only when groupId is
 * non-zero.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SetActivityRequest extends ApiRequest {

    public enum ActivityType {
        TYPING,
        AUDIOMESSAGE
    }

    public SetActivityRequest(int peerId, ActivityType type, int groupId) {
        super("messages.setActivity");
        // Peers 1 to 1999999999 go as user_id; ids above that, zero and negative ids go as
        // peer_id.
        if (peerId > 0 && peerId < 2000000000)
            param("user_id", peerId);
        else
            param("peer_id", peerId);
        // TYPING becomes "typing" and AUDIOMESSAGE becomes "audiomessage".
        param("type", type.toString().toLowerCase());
        if (groupId != 0) {
            param("group_id", groupId);
        }
    }

}
