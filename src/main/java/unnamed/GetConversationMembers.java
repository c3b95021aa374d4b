/*
 * Builds a request for the members of one conversation and turns its JSON reply into a
 * MembersResult. The constructor fills the request parameters, parseResponse hands the raw reply
 * to parseMembers, and parseMembers wraps members, profiles and groups into lists.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class GetConversationMembers extends ApiRequest {

    @Override
    public Object parseResponse(Object resp) throws JSONException {
        return parseMembers(resp);
    }

    public GetConversationMembers(int peerId, int groupId, String... fields) {
        super("messages.getConversationMembers");
        param("peer_id", peerId);
        // A groupId of 0 means no group, so group_id is left out of the request.
        if (groupId != 0)
            param("group_id", groupId);
        // The field names are joined with commas, so "photo_50" and "sex" become "photo_50,sex".
        param("fields", TextUtils.join(",", fields));
    }

    public MembersResult parseMembers(Object resp) throws JSONException {
        JSONObject r = (JSONObject) resp;
        MembersResult res = new MembersResult();
        // Members are built from the whole response object r, while profiles and groups below are
        // built from their own arrays.
        res.members = new PagedList<>(r, MemberInfo.class);
        // A missing "profiles" or "groups" key gives an empty ArrayList instead of null, so
        // callers can iterate without a null check.
        res.profiles = r.has("profiles") ? new PagedList<>(r.getJSONArray("profiles"), UserProfile.class) : new ArrayList<>();
        res.groups =r.has("groups") ? new PagedList<>(r.getJSONArray("groups"), UserProfile.class) : new ArrayList<>();
        return res;
    }

    @Override
    public boolean isPendingAvailable() {
        return true;
    }

    public class MembersResult {
        public PagedList<MemberInfo> members;
        public List<UserProfile> profiles, groups;
    }
}
