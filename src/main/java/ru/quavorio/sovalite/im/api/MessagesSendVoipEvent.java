package ru.quavorio.sovalite.im.api;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.auth.AccountsManager;

public class MessagesSendVoipEvent extends ApiRequest<Void> {

    public MessagesSendVoipEvent(int peer_id, String message){
        super("messages.sendVoipEvent");
        param("peer_id", peer_id);
        param("random_id", genRandomId(peer_id));
        param("message", message);
    }

    // Derives random_id from the first four characters of the access token, xored with the peer id.
    private int genRandomId(int peerId) {
        String token = AccountsManager.getCurrent().accessToken;
        if (token == null || token.length() < 4)
            return 0;
        return peerId ^ ((token.charAt(2) << 16) | (token.charAt(0) | (token.charAt(1) << 8)) | (token.charAt(3) << 24));
    }
}
