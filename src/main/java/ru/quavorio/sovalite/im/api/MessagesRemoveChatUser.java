/*
 * Removes a member from a chat with messages.removeChatUser; userId is sent as member_id, and no
 * parseResponse is defined here.
 */
package ru.quavorio.sovalite.im.api;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesRemoveChatUser extends ApiRequest {

	public MessagesRemoveChatUser(int chatId, int userId) {
		super("messages.removeChatUser");
		param("chat_id", chatId);
		param("member_id", userId);
	}
}
