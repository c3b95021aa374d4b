/*
 * Catches up on missed events with messages.getLongPollHistory, starting from the ts and pts the
 * client last saw. parseResponse keeps the raw event arrays and parses the conversations, then the
 * messages, then the profiles and groups. It fills names, photos and online state onto the
 * conversations the same way the list requests do. The order matters: conversations have to be
 * parsed before messages, because each message's read state is looked up among them.
 */
package ru.quavorio.sovalite.im.api;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class MessagesGetLongPollHistory extends ApiRequest<MessagesGetLongPollHistory.Result> {

	public static class Result {
		public int newPts;
		/**
		 * Messages are keyed by id, so a repeated id keeps only the last copy.
		 */
		public SparseArray<Message> messages = new SparseArray<>();
		public VKArrayList<JSONArray> history = new VKArrayList<>();
		public VKArrayList<UserProfile> profiles = new VKArrayList<>();
		public VKArrayList<UserProfile> groups = new VKArrayList<>();
		public VKArrayList<Conversation> conversations = new VKArrayList<>();
	}

	public MessagesGetLongPollHistory(long ts, long pts, int maxMsgId) {
		super("messages.getLongPollHistory");
		param("ts", ts);
		param("pts", pts);
		param("onlines", true);
		param("fields", "photo_100,photo_200,first_name_acc,last_name_acc,verified,sex,last_seen");
		// Both limits are fixed at 10000 per call.
		param("events_limit", 10000);
		param("msgs_limit", 10000);
		// max_msg_id is sent only for a non-zero maxMsgId.
		if (maxMsgId != 0)
			param("max_msg_id", maxMsgId);
		param("lp_version", 5);
	}

	@Override
	public Result parseResponse(Object response) throws JSONException {
		Result res;
		res = new Result();
		JSONObject j = (JSONObject) response;
		if (j.has("history")) {
			JSONArray hist = j.getJSONArray("history");
			for (int i = 0; i < hist.length(); i++) {
				// Each history entry is kept as its raw event array, and nothing here interprets
				// it.
				res.history.add(hist.getJSONArray(i));
			}
		}
		if (j.has("conversations")) {
			res.conversations = new VKArrayList<>(j.getJSONArray("conversations"), Conversation.class);
		}
		if (j.has("messages")) {
			JSONArray messages = j.getJSONObject("messages").getJSONArray("items");
			for (int i = 0; i < messages.length(); i++) {
				Message m = new Message(messages.getJSONObject(i));
				// Stays true when no conversation in the reply has the message's peer; otherwise
				// the read marks decide, as in MessagesGetHistory.
				m.unread = true;
				res.messages.put(m.id, m);
				for (Conversation c : res.conversations) {
					if (m.peerId == c.peerId) {
						m.unread = !(m.isOut && m.id <= c.outRead) && !(!m.isOut && m.id <= c.inRead);
						break;
					}
				}
			}
		}
		if (j.has("profiles")) {
			res.profiles = new VKArrayList<>(j.getJSONArray("profiles"), UserProfile.class);
			for (Conversation conv : res.conversations) {
				// Peers above 2000000000 are skipped, as in the list requests.
				if (conv.peerId > 2000000000) {
					continue;
				}
				for (UserProfile profile : res.profiles) {
					if (profile.userId == conv.peerId) {
						conv.title = profile.firstName + " " + profile.lastName;
						conv.photo200 = profile.photo200;
						conv.online = profile.online;
						break;
					}
				}
			}
		}
		if (j.has("groups")) {
			res.groups = new VKArrayList<>(j.getJSONArray("groups"), UserProfile.class);
			for (Conversation conv : res.conversations) {
				if (conv.peerId < 0) {
					for (UserProfile profile : res.groups) {
						if (profile.userId == -conv.peerId) {
							conv.title = profile.name;
							conv.photo200 = profile.photo200;
							conv.groupOnline = profile.groupOnline;
							break;
						}
					}
				}
			}
		}
		// optInt gives 0 when new_pts is missing.
		res.newPts = j.optInt("new_pts");
		return res;
	}
}
