/*
 * Fetches pinned conversations through a single execute call, whose script loads them by the given
 * comma-separated peer ids, and parses the reply into a Result. Parsing wraps each item as a
 * Conversation. It then fills titles and photos from matching user profiles and groups, as the
 * search request does, but without online flags. Finally it splits the stored ids string back into
 * integers. The ids string is kept in a field because parseResponse needs it after the request is
 * built.
 */
package ru.quavorio.sovalite.im.api.extended;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.im.api.Conversation;

public class MessagesGetPinnedConversations extends ApiRequest<MessagesGetPinnedConversations.Result> {

    private String ids;

    public MessagesGetPinnedConversations(String ids){
        super("execute");
        // When the pinned argument is an empty string, the script returns an empty list without
        // calling getConversationsById.
        param("code", "var chats = Args.pinned;" +
                "var ret = chats == \"\" ? {\"count\":0, \"items\":[]} : API.messages.getConversationsById({\"peer_ids\": chats, \"extended\": 1," +
                " \"fields\": \"photo_200,verified,screen_name,sex\"}); " +
                "return ret;");
        param("pinned", ids);
        // Stored so parseResponse can rebuild peerIds; a null ids would make isEmpty throw there.
        this.ids = ids;
    }

    @Override
    public Result parseResponse(Object response) throws JSONException {
        Result result = new Result();
        List<Conversation> conversations = new ArrayList<Conversation>();
        JSONArray items = ((JSONObject)response).getJSONArray("items");
        for (int i = 0; i < items.length(); i++){
            conversations.add(new Conversation(items.getJSONObject(i)));
        }
        if(((JSONObject)response).has("profiles")) {
            JSONArray profilesArray = ((JSONObject) response).getJSONArray("profiles");
            // Profiles and groups live only in local lists here; Result carries no profile or
            // group data.
            ArrayList<UserProfile> profiles = new ArrayList<>();
            for (int i = 0; i < profilesArray.length(); i++) {
                profiles.add(new UserProfile(profilesArray.getJSONObject(i)));
            }
            for (Conversation chat : conversations) {
                // Conversations above 2000000000 keep the title and photo that Conversation
                // parsed.
                if(chat.peerId > 2000000000) continue;
                for (UserProfile profile : profiles) {
                    if (profile.userId == chat.peerId) {
                        chat.title = profile.firstName + " " + profile.lastName;
                        chat.photo200 = profile.photo200;
                        break;
                    }
                }
            }
        }
        if(((JSONObject)response).has("groups")){
            JSONArray groupsArray = ((JSONObject)response).getJSONArray("groups");
            List<UserProfile> groups = new ArrayList<UserProfile>();
            for(int i = 0; i < groupsArray.length(); i++){
                groups.add(new UserProfile(groupsArray.getJSONObject(i)));
            }
            for (Conversation chat : conversations) {
                // Group conversations have negative peer ids; -42 matches the group with userId
                // 42.
                if(chat.peerId >= 0) continue;
                for (UserProfile profile : groups) {
                    if (profile.userId == -chat.peerId) {
                        chat.title = profile.name;
                        chat.photo200 = profile.photo200;
                        break;
                    }
                }
            }
        }
        result.pinnedConversations = conversations;
        // peerIds follows the order of the ids string, so "5,-3" gives [5, -3]; a part that is not
        // a plain integer, such as " 5" with a space, makes parseInt throw NumberFormatException.
        if(!ids.isEmpty()){
            String[] peerIds = ids.split(",");
            for(String ids : peerIds){
                result.peerIds.add(Integer.parseInt(ids));
            }
        }
        return result;
    }

    /**
     * Inner non-static class, so each Result is tied to a request instance; both lists start
     * empty.
     */
    public class Result{
        public List<Conversation> pinnedConversations = new ArrayList<>();
        public List<Integer> peerIds = new ArrayList<>();
    }
}
