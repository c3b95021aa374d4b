/*
 * Asks messages.getInviteLink for a chat's invite link, passing reset as given, and returns the
 * link string.
 */
package ru.quavorio.sovalite.im.api;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesGetInviteLink extends ApiRequest<String> {

	public MessagesGetInviteLink(int peerId, boolean reset) {
		super("messages.getInviteLink");
		param("peer_id", peerId);
		param("reset", reset);
	}

	@Override
	public String parseResponse(Object response) throws JSONException {
		// optString gives an empty string when the reply has no link field.
		return ((JSONObject) response).optString("link");
	}
}
