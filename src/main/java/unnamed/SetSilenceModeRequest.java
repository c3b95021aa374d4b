/*
 * Sends account.setSilenceMode for one peer, passing the time value and the sound flag through
 * unchanged.
 */
package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SetSilenceModeRequest extends ApiRequest<Void> {
    public SetSilenceModeRequest(int peerId, int time, boolean sound) {
        super("account.setSilenceMode");
        param("peer_id", peerId);
        param("time", time);
        param("sound", sound);
    }
}
