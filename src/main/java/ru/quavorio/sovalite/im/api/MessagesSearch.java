/*
 * Searches messages by text with messages.search and parses the reply into a
 * MessagesGetHistory.Result. The query, offset and count go to the SearchRequest base, and only
 * the extended flag is added here. Parsing works as for history: the message list is reversed, the
 * side arrays are parsed when present, and read state is taken from the first returned
 * conversation.
 */
package ru.quavorio.sovalite.im.api;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.core.api.search.SearchRequest;

public class MessagesSearch extends SearchRequest<MessagesGetHistory.Result> {

	public MessagesSearch(String query, int offset, int count) {
		super("messages.search", query, offset, count);
		param("extended", true);
	}

	@Override
	public MessagesGetHistory.Result parseResponse(Object response) throws JSONException {
		JSONObject j = (JSONObject) response;
		MessagesGetHistory.Result result = new MessagesGetHistory.Result();
		JSONArray messages = j.getJSONArray("items");
		for (int i = 0; i < messages.length(); i++) {
			result.items.add(new Message(messages.getJSONObject(i)));
		}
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
		if (!result.conversations.isEmpty()) {
			Conversation c = result.conversations.get(0);
			for (Message m : result.items) {
				// Every found message is compared only with the read marks of the first
				// conversation, so an incoming id 40 counts as read only if that conversation's
				// inRead is 40 or more.
				m.unread = !(m.isOut && m.id <= c.outRead) && !(!m.isOut && m.id <= c.inRead);
			}
		}
		return result;
	}
}
