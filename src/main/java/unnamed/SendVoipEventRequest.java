package unnamed;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class SendVoipEventRequest extends ApiRequest<Void> {

    public SendVoipEventRequest(int peerId, String message) {
        super("messages.sendVoipEvent");
        param("peer_id", peerId);
        param("random_id", computeRandomId(peerId));
        param("message", message);
    }

    /**
     * The same token and peer always give the same id. A missing token, or one shorter than four
     * characters, gives 0.
     */
    private int computeRandomId(int peerId) {
        // easy method to generate random_id based on user credentials
        String accessToken = AccountManager.getCurrentAccount().token;
        if(accessToken == null || accessToken.length() < 4)
            return 0;
        int random =  accessToken.charAt(0);
        random |= accessToken.charAt(1) << 8;
        random |= accessToken.charAt(2) << 16;
        random |= accessToken.charAt(3) << 24;
        return random ^ peerId;
    }
}
