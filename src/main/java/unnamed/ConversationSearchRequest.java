/*
 * Searches conversations by text and turns the JSON reply into a
 * GetConversations.ConversationsResult. parseConversations makes a Conversation for each item. It
 * then fills titles, photos and online fields from the optional profiles and groups arrays, which
 * it also keeps in the result.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.UserProfile;

public class ConversationSearchRequest extends SearchRequest {

    @Override
    public Object parseResponse(Object responseRaw) throws JSONException {

        return parseConversations(responseRaw);
    }

    public ConversationSearchRequest(String query, int count, int offset)
    {
        super("messages.searchConversations", query, count, offset);
        param("extended", true);
        // The requested user fields include the photo and online ones read back into each
        // conversation below.
        param("fields","photo_200,verified,screen_name,sex,online,online_app,online_mobile");
    }

    public GetConversations.ConversationsResult parseConversations(Object response) throws JSONException
    {
        GetConversations.ConversationsResult r = new GetConversations.ConversationsResult();
        ArrayList<Conversation> result = new ArrayList<>();
        JSONObject j = (JSONObject) response;
        JSONArray array = j.getJSONArray("items");
        for(int i = 0; i < array.length(); i++)
            result.add(new Conversation(array.getJSONObject(i)));
        if(j.has("profiles"))
        {
            array = j.getJSONArray("profiles");
            for(int i = 0; i < array.length(); i++)
                r.profiles.add(new UserProfile(array.getJSONObject(i)));
            // User peers are matched by equal id; ids above 2000000000 are skipped, so 2000000005
            // keeps the title Conversation gave it.
            for(Conversation c : result)
            {
                if(c.peerId > 2000000000)
                    continue;
                // Linear scan for each conversation; the first profile with the same id wins.
                for(UserProfile u : r.profiles)
                    if(u.id == c.peerId) {
                        c.title = u.firstName + " " + u.lastName;
                        c.photo200 = u.photo200;
                        c.peerOnlineType = u.onlineType;
                        break;
                    }
            }
        }
        if(j.has("groups"))
        {
            array = j.getJSONArray("groups");
            for(int i = 0; i < array.length(); i++)
                r.groups.add(new UserProfile(array.getJSONObject(i)));
            for(Conversation c: result)
            {
                // Only negative peer ids are matched to groups, by the opposite sign: peerId -42
                // takes the name of group 42.
                if(c.peerId >= 0)
                    continue;
                for(UserProfile u : r.groups)
                    if(u.id == -c.peerId) {
                        c.title = u.name;
                        c.photo200 = u.photo200;
                        c.peerOnlineStatus = u.onlineStatus;
                        break;
                    }
            }
        }

        r.conversations = result;
        return r;
    }

}
