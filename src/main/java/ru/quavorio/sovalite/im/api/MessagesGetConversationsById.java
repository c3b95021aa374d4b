/*
 * Fetches chosen conversations with messages.getConversationsById and returns them filled in from
 * the profiles and groups in the reply. The peer ids are joined with commas into peer_ids, and the
 * extra name fields are requested so that title_ins can be set. Unlike the list request, the
 * parsed profiles and groups live only in local lists and are dropped once their data is copied
 * onto the conversations.
 */
package ru.quavorio.sovalite.im.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.utils.general.TextUtils;

public class MessagesGetConversationsById extends ApiRequest<List<Conversation>> {

	public MessagesGetConversationsById(int groupId, Integer... peerIds) {
		super("messages.getConversationsById");
		// Peers 5 and 7 are sent as the single comma-joined value "5,7".
		param("peer_ids", TextUtils.join(peerIds, ","));
		param("extended", 1);
		param("filter", "all");
		if (groupId != 0)
			param("group_id", groupId);
		param("fields", "photo_200,verified,screen_name,sex,first_name_ins,last_name_ins,online,online_app,online_mobile,can_call");
	}

	@Override
	public List<Conversation> parseResponse(Object response) throws JSONException {
		List<Conversation> conversations = new ArrayList<>();
		JSONObject j = (JSONObject) response;
		JSONArray items = j.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			conversations.add(new Conversation(items.getJSONObject(i)));
		}
		if (j.has("profiles")) {
			JSONArray profiles = j.getJSONArray("profiles");
			ArrayList<UserProfile> list = new ArrayList<>();
			for (int i = 0; i < profiles.length(); i++) {
				list.add(new UserProfile(profiles.getJSONObject(i)));
			}
			for (Conversation conv : conversations) {
				// Peers above 2000000000 skip profile matching, by the same rule as the list
				// request.
				if (conv.peerId > 2000000000) {
					continue;
				}
				for (UserProfile profile : list) {
					if (profile.userId == conv.peerId) {
						conv.title = profile.firstName + " " + profile.lastName;
						// title_ins is built from the profile's _ins name fields, which only this
						// request puts in fields.
						conv.title_ins = profile.firstNameIns + " " + profile.lastNameIns;
						conv.photo200 = profile.photo200;
						conv.online = profile.online;
						break;
					}
				}
			}
		}
		if (j.has("groups")) {
			JSONArray groups = j.getJSONArray("groups");
			ArrayList<UserProfile> list = new ArrayList<>();
			for (int i = 0; i < groups.length(); i++) {
				list.add(new UserProfile(groups.getJSONObject(i)));
			}
			for (Conversation conv : conversations) {
				if (conv.peerId < 0) {
					for (UserProfile profile : list) {
						if (profile.userId == -conv.peerId) {
							conv.title = profile.name;
							// A group has one name, so title and title_ins both get it; peer -15
							// matches group 15.
							conv.title_ins = profile.name;
							conv.photo200 = profile.photo200;
							conv.groupOnline = profile.groupOnline;
							break;
						}
					}
				}
			}
		}
		return conversations;
	}
}
