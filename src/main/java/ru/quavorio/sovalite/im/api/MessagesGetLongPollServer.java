/*
 * Requests the long poll connection data with messages.getLongPollServer and copies the key,
 * server, ts and pts into a Result.
 */
package ru.quavorio.sovalite.im.api;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class MessagesGetLongPollServer extends ApiRequest<MessagesGetLongPollServer.Result> {
	public static class Result {
		public String key;
		public String server;
		public int ts;
		public int pts;
	}

	public MessagesGetLongPollServer(int groupId) {
		super("messages.getLongPollServer");
		param("lp_version", 3);
		// need_pts is 1 only when groupId is 0; with a group id it is 0, and res.pts reads 0
		// through optInt if the field is absent.
		param("need_pts", groupId == 0 ? 1 : 0);
		if (groupId != 0)
			param("group_id", groupId);
	}

	@Override
	public Result parseResponse(Object r) throws JSONException {
		JSONObject response = (JSONObject) r;
		Result res = new Result();
		res.key = response.optString("key");
		res.server = response.optString("server");
		res.ts = response.optInt("ts");
		res.pts = response.optInt("pts");
		return res;
	}
}
