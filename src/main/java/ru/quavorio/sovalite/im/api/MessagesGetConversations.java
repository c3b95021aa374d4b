/*
 * Builds the messages.getConversations request for one page of the conversation list and turns its
 * JSON reply into a Result. The constructor fixes offset, count, the extended flag, the all filter
 * and the profile fields, and adds group_id only for a non-zero groupId. parseResponse first
 * builds a Conversation for each item. It then parses the profiles and groups and copies their
 * names, photos and online state onto the matching conversations, so Result holds both the
 * enriched conversations and the raw profile lists.
 */
package ru.quavorio.sovalite.im.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class MessagesGetConversations extends ApiRequest<MessagesGetConversations.Result> {

	/**
	 * conversations stays null until parseResponse sets it, while profiles and groups start empty,
	 * so they stay empty lists when the reply omits those arrays.
	 */
	public static class Result {
		public List<Conversation> conversations;
		public List<UserProfile> profiles = new ArrayList<>();
		public List<UserProfile> groups = new ArrayList<>();
	}

	/**
	 * Lets a subclass pass another method name and reuse parseResponse; no parameters are set
	 * here.
	 */
	protected MessagesGetConversations(String method) {
		super(method);
	}

	public MessagesGetConversations(int offset, int count, int groupId) {
		super("messages.getConversations");
		param("offset", offset);
		param("count", count);
		param("extended", 1);
		param("filter", "all");
		param("fields", "photo_200,verified,screen_name,sex,online,online_app,online_mobile,can_call");
		if (groupId != 0)
			param("group_id", groupId);
	}

	@Override
	public Result parseResponse(Object response) throws JSONException {
		Result res = new Result();
		List<Conversation> conversations = new ArrayList<>();
		JSONObject j = (JSONObject) response;
		JSONArray items = j.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			conversations.add(new Conversation(items.getJSONObject(i)));
		}
		if (j.has("profiles")) {
			JSONArray profiles = j.getJSONArray("profiles");
			for (int i = 0; i < profiles.length(); i++) {
				res.profiles.add(new UserProfile(profiles.getJSONObject(i)));
			}
			for (Conversation conv : conversations) {
				// Peers above 2000000000 are skipped and keep whatever title the Conversation
				// constructor gave them.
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
			JSONArray groups = j.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				res.groups.add(new UserProfile(groups.getJSONObject(i)));
			}
			for (Conversation conv : conversations) {
				// A negative peer id is matched against the group with the opposite id, so peer
				// -15 takes group 15's name and photo; this pass runs after the profile pass, so
				// group values win if both matched.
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
		res.conversations = conversations;
		return res;
	}
}
