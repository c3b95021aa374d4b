/*
 * Sends a messages.sendVoipEvent request for a peer and message text, tagged with a random_id
 * drawn when the request is constructed.
 */
package ru.quavorio.sovalite.im.api;

import java.security.SecureRandom;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.auth.AccountsManager;

public class MessagesSendVoipEvent extends ApiRequest<Void> {

    public MessagesSendVoipEvent(int peer_id, String message){
        super("messages.sendVoipEvent");
        param("peer_id", peer_id);
        param("random_id", genRandomId(peer_id));
        param("message", message);
    }

    // Generates a fresh random_id for each event.
    private int genRandomId(int peerId) {
        // The current account's token serves only as a guard: a null token or one shorter than
        // four characters gives id 0 instead of a SecureRandom int.
        String token = AccountsManager.getCurrent().accessToken;
        if (token == null || token.length() < 4)
            return 0;
        return new SecureRandom().nextInt();
    }
}
