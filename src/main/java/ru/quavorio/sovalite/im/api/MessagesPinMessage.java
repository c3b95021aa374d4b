/*
 * Pins a message in a peer's conversation with messages.pin, adding group_id only for a non-zero
 * groupId, and returns true from isPendingAvailable.
 */
package ru.quavorio.sovalite.im.api;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesPinMessage extends ApiRequest<Void> {

	public MessagesPinMessage(int groupId, int peerId, int messageId) {
		super("messages.pin");
		param("peer_id", peerId);
		param("message_id", messageId);
		if (groupId != 0)
			param("group_id", groupId);
	}

	@Override
	public boolean isPendingAvailable() {
		return true;
	}
}
