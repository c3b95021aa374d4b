/*
 * Sends messages.markAsRead for a peer starting at messageId, adding group_id only for a non-zero
 * groupId, and returns true from isPendingAvailable.
 */
package ru.quavorio.sovalite.im.api;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesMarkAsRead extends ApiRequest<Void> {
	public MessagesMarkAsRead(int peerId, int messageId, int groupId) {
		super("messages.markAsRead");
		param("peer_id", peerId);
		param("start_message_id", messageId);
		if (groupId != 0)
			param("group_id", groupId);
	}

	public int getMessageId() {
		// Reads the id back from the stored parameters, so it returns the messageId given to the
		// constructor.
		return Integer.parseInt(getParams().get("start_message_id"));
	}

	@Override
	public boolean isPendingAvailable() {
		return true;
	}
}
