/*
 * Fetches the discover feed with extended profile and group data and parses it into a
 * DiscoverResult. Only items with template "post_media" become FeedPost objects, and ad posts are
 * dropped. The optional profiles and groups arrays become UserOrGroup entries.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class DiscoverFeedRequest extends ApiRequest {

    public DiscoverFeedRequest()
    {
        super("newsfeed.getDiscover");
        param("filters", "post");
        param("fields", "verified,photo_200");
        param("extended", true);
    }
    public static class DiscoverResult
    {
        public List<FeedPost> posts = new ArrayList<>();
        public List<UserOrGroup> profiles = new ArrayList<>();
        public List<UserOrGroup> groups = new ArrayList<>();
        /**
         * Paging cursor from next_from; null when the reply has none.
         */
        public String nextFrom;
    }

    @Override
    public Object parseResponse(Object responseRaw) throws JSONException {
        return parseDiscover(responseRaw);
    }

    public DiscoverResult parseDiscover(Object response) throws JSONException
    {
        DiscoverResult res = new DiscoverResult();
        JSONObject jres = (JSONObject) response;
        JSONArray a = jres.getJSONArray("items");
        for(int i = 0; i < a.length(); i++)
        {
            JSONObject o = a.getJSONObject(i);
            // getString throws JSONException for an item without a template, which aborts the
            // whole parse; items with other templates are skipped.
            if(o.getString("template").equals("post_media"))
            {
                JSONObject postJson = o.getJSONObject("post");
                // The ad check looks at the nested post object, not at the feed item that wraps
                // it.
                if(AttachmentsLayout.isAdPost(postJson))
                    continue;
                res.posts.add(new FeedPost(postJson));
            }
        }
        if(jres.has("profiles"))
        {
            a = jres.getJSONArray("profiles");
            for(int i = 0; i < a.length(); i++)
                res.profiles.add(new UserOrGroup(a.getJSONObject(i)));
        }
        if(jres.has("groups"))
        {
            a = jres.getJSONArray("groups");
            for(int i = 0; i < a.length(); i++)
                res.groups.add(new UserOrGroup(a.getJSONObject(i)));
        }
        res.nextFrom = jres.optString("next_from", null);
        return res;
    }

}
