/*
 * Pages through the attachments in one peer's history with messages.getHistoryAttachments,
 * filtered by a MediaType. To continue, a caller passes the nextFrom of one Result into the next
 * request. The first page passes null, so start_from is left out.
 */
package ru.quavorio.sovalite.im.api;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.fragments.messages.ChatAttachmentsFragment;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class MessagesGetHistoryAttachments extends ApiRequest<MessagesGetHistoryAttachments.Result> {

	public static class Result {
		public VKArrayList<ChatAttachmentsFragment.AttachWrapper> items;
		public String nextFrom;
	}

	public enum MediaType {
		PHOTO, VIDEO, AUDIO, DOC, LINK, MARKET, WALL, SHARE
	}

	public MessagesGetHistoryAttachments(int groupId, int peerId, MediaType type, String nextFrom) {
		super("messages.getHistoryAttachments");
		if (groupId != 0) {
			param("group_id", groupId);
		}
		param("peer_id", peerId);
		if (nextFrom != null) {
			param("start_from", nextFrom);
		}
		// Locale.ROOT makes the lowercasing independent of the device locale, so PHOTO becomes
		// photo on every device.
		param("media_type", type.toString().toLowerCase(Locale.ROOT));
		param("photo_sizes", true);
		// Each page asks for at most 100 items.
		param("count", 100);
	}

	@Override
	public Result parseResponse(Object response) throws JSONException {
		JSONObject j = (JSONObject) response;
		Result r = new Result();
		r.nextFrom = j.optString("next_from");
		r.items = new VKArrayList<>(j.optJSONArray("items"), ChatAttachmentsFragment.AttachWrapper.class);
		return r;
	}
}
