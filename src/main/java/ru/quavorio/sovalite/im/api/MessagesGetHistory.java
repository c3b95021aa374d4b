/*
 * Requests one page of a peer's message history with messages.getHistory and parses the messages,
 * conversations, profiles and groups into a Result. Callers can chain withStartMessage and rev
 * after construction, before the request is sent, to anchor the page and flip its order.
 * parseResponse reverses the message list. Then, when a conversation came back, it marks each
 * message read or unread from that conversation's read marks.
 */
package ru.quavorio.sovalite.im.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class MessagesGetHistory extends ApiRequest<MessagesGetHistory.Result> {

	/**
	 * This reply shape is also filled by MessagesGetImportant and MessagesSearch; every list
	 * starts empty, so a missing array leaves an empty list rather than null.
	 */
	public static class Result {
		public List<Message> items = new ArrayList<>();
		public List<UserProfile> profiles = new ArrayList<>();
		public List<UserProfile> groups = new ArrayList<>();
		public List<Conversation> conversations = new ArrayList<>();
	}

	public MessagesGetHistory(int offset, int count, int peerId, int groupId) {
		super("messages.getHistory");
		param("offset", offset);
		param("count", count);
		param("peer_id", peerId);
		param("extended", 1);
		param("rev", 0); /* from new to old */
		param("fields", "online,photo_200,photo_100,first_name_acc,last_name_acc,verified,sex,last_seen,can_call");
		if (groupId != 0)
			param("group_id", groupId);
	}

	/**
	 * Adds start_message_id, so it has to be called before the request is sent; it returns this
	 * for chaining.
	 */
	public MessagesGetHistory withStartMessage(int startId) {
		param("start_message_id", startId);
		return this;
	}

	public MessagesGetHistory rev() {
		param("rev", true); /* from old to new */
		return this;
	}

	@Override
	public Result parseResponse(Object response) throws JSONException {
		JSONObject j = (JSONObject) response;
		Result result = new Result();
		JSONArray messages = j.getJSONArray("items");
		for (int i = 0; i < messages.length(); i++) {
			result.items.add(new Message(messages.getJSONObject(i)));
		}
		// The server order is reversed, so with rev 0 the oldest message of the page ends up
		// first.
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
				// A message counts as read once its id is at or below the read mark for its
				// direction. An outgoing id 50 with outRead 48 stays unread, and an incoming id 40
				// with inRead 45 is read. Only the first conversation's marks are used.
				m.unread = !(m.isOut && m.id <= c.outRead) && !(!m.isOut && m.id <= c.inRead);
			}
		}
		return result;
	}
}
