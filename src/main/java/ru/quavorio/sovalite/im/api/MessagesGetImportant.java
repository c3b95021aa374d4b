/*
 * Fetches starred messages with messages.getImportantMessages and parses them into the Result type
 * that MessagesGetHistory uses, so callers can handle both lists the same way. Parsing mirrors the
 * history request, except that the messages sit inside a nested messages object and no read state
 * is computed.
 */
package ru.quavorio.sovalite.im.api;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class MessagesGetImportant extends ApiRequest<MessagesGetHistory.Result> {
	public MessagesGetImportant(int offset, int count) {
		super("messages.getImportantMessages");
		param("offset", offset);
		param("count", count);
		param("extended", 1);
		// Only online and photo_100 are requested, fewer fields than the history request asks for.
		param("fields", "online,photo_100");
	}

	@Override
	public MessagesGetHistory.Result parseResponse(Object response) throws JSONException {
		JSONObject j = (JSONObject) response;
		MessagesGetHistory.Result result = new MessagesGetHistory.Result();
		// The items array sits one level deeper here, inside the messages object.
		JSONArray messages = j.getJSONObject("messages").getJSONArray("items");
		for (int i = 0; i < messages.length(); i++) {
			result.items.add(new Message(messages.getJSONObject(i)));
		}
		// Reversed like the history list, so both results keep the same order.
		Collections.reverse(result.items);
		if (j.has("conversations")) {
			JSONArray conversations = j.getJSONArray("conversations");
			for (int i = 0; i < conversations.length(); i++) {
				result.conversations.add(new Conversation(conversations.getJSONObject(i)));
			}
		}
		if (j.has("profiles")) {
			JSONArray profiles = j.getJSONArray("profiles");
			for (int i = 0; i < profiles.length(); i++) {
				result.profiles.add(new UserProfile(profiles.getJSONObject(i)));
			}
		}
		if (j.has("groups")) {
			JSONArray groups = j.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				result.groups.add(new UserProfile(groups.getJSONObject(i)));
			}
		}
		return result;
	}
}
