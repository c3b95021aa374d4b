package unnamed;

import java.security.SecureRandom;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SendVoipEventRequest extends ApiRequest<Void> {

    public SendVoipEventRequest(int peerId, String message) {
        super("messages.sendVoipEvent");
        param("peer_id", peerId);
        param("random_id", computeRandomId(peerId));
        param("message", message);
    }

    /**
     * A fresh random id for each event. A missing token, or one shorter than four characters,
     * gives 0.
     */
    private int computeRandomId(int peerId) {
        String accessToken = AccountManager.getCurrentAccount().token;
        if(accessToken == null || accessToken.length() < 4)
            return 0;
        return new SecureRandom().nextInt();
    }
}
