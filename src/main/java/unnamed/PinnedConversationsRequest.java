/*
 * Loads the given pinned conversations in one execute call and returns them with the pinned peer
 * ids parsed back from the same comma-separated string. For an empty string the script returns an
 * empty items list instead of calling getConversationsById. parseConversations builds Conversation
 * objects and fills titles and photos from profiles and groups, like the search request but
 * without online fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class PinnedConversationsRequest extends ApiRequest {

    /**
     * Kept so parseConversations can rebuild the id list; it must be non-null, since isEmpty is
     * called on it.
     */
    private String pinnedIds;

    @Override
    public Object parseResponse(Object responseRaw) throws JSONException {
        return parseConversations(responseRaw);
    }

    public PinnedConversationsRequest(String pinned) {
        super("execute");
        param("code", "var chats = Args.pinned;var ret = chats == \"\" ? {\"count\":0, \"items\":[]} : API.messages.getConversationsById({\"peer_ids\": chats, \"extended\": 1, \"fields\": \"photo_200,verified,screen_name,sex\"}); return ret;");
        param("pinned", pinned);
        pinnedIds = pinned;
    }

    /**
     * Inner non-static class, so it needs an enclosing request instance, which parseConversations
     * provides.
     */
    public class PinnedConversationsResult
    {
        public List<Conversation> conversations = new ArrayList<>();
        public List<Integer> pinnedPeerIds = new ArrayList<>();
    }

    public PinnedConversationsResult parseConversations(Object response /* Возвращаемый объект из API */) throws JSONException
    {
        PinnedConversationsResult r =
                new PinnedConversationsResult(); // Все диалоги находятся в поле items
        ArrayList<Conversation> result = new ArrayList<>(); // Диалоги
        JSONObject j = (JSONObject) response;
        JSONArray array = j.getJSONArray("items");
        // Парсим диалоги
        for(int i = 0; i < array.length(); i++)
            result.add(new Conversation(array.getJSONObject(i)));
        if(j.has("profiles"))
        {
            array = j.getJSONArray("profiles");
            ArrayList<UserProfile> b = new ArrayList<>();
            // Парсим имена и фамилии для диалогов
            for(int i = 0; i < array.length(); i++)
                b.add(new UserProfile(array.getJSONObject(i)));
            for(Conversation c : result)
            {
                // Peers above 2000000000 are skipped; user peers match a profile by equal id.
                if(c.peerId > 2000000000)
                    continue;
                for(UserProfile u : b)
                    if(u.id == c.peerId) {
                        c.title = u.firstName + " " + u.lastName;
                        c.photo200 = u.photo200;
                        break;
                    }
            }
        }
        if(j.has("groups"))
        {
            array = j.getJSONArray("groups");
            ArrayList<UserProfile> c = new ArrayList<>();
            // Парсим названия сообществ
            for(int i = 0; i < array.length(); i++)
                c.add(new UserProfile(array.getJSONObject(i)));
            for(Conversation z: result)
            {
                // Group peers are negative: peerId -42 matches group 42.
                if(z.peerId >= 0)
                    continue;
                for(UserProfile u : c)
                    if(u.id == -z.peerId) {
                        z.title = u.name;
                        z.photo200 = u.photo200;
                        break;
                    }
            }
        }
        r.conversations = result;
        if(!pinnedIds.isEmpty()) {
            // "2000000001,15,-3" gives [2000000001, 15, -3]; an entry that is not a plain integer,
            // such as one with a space after a comma, throws NumberFormatException.
            String[] ids = pinnedIds.split(",");
            for (String id : ids) {
                r.pinnedPeerIds.add(Integer.parseInt(id));
            }
        }
        return r;
    }

}
