/*
 * Joins a chat through an invite link with messages.joinChatByInviteLink and returns the chat id
 * from the reply, or 0 through optInt when chat_id is absent.
 */
package ru.quavorio.sovalite.im.api;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesJoinChatByInviteLink extends ApiRequest<Integer> {

	public MessagesJoinChatByInviteLink(String link) {
		super("messages.joinChatByInviteLink");
		param("link", link);
	}

	@Override
	public Integer parseResponse(Object response) throws JSONException {
		return ((JSONObject) response).optInt("chat_id");
	}
}
