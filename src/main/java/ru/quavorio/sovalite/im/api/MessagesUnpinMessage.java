/*
 * Builds a messages.unpin request for a peer, adds group_id only when it is non-zero, and reports
 * true from isPendingAvailable.
 */
package ru.quavorio.sovalite.im.api;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesUnpinMessage extends ApiRequest<Void> {

    public MessagesUnpinMessage(int group_id, int peer_id){
        super("messages.unpin");
        param("peer_id", peer_id);
        if(group_id != 0) param("group_id", group_id);
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }

}
