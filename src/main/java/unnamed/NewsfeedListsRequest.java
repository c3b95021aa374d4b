/*
 * Fetches newsfeed lists with newsfeed.getLists and wraps the reply object in a PagedList of
 * NewsfeedList.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

public class NewsfeedListsRequest extends ApiRequest
{

    @Override
    public Object parseResponse(Object responseRaw) throws JSONException {
        return parseLists(responseRaw);
    }

    public NewsfeedListsRequest()
    {
        super("newsfeed.getLists");
    }

    public static class NewsfeedList
    {
        public int id;
        public String title;
        /**
         * Uses opt getters, so a missing id gives 0 and a missing title gives "".
         */
        public NewsfeedList(JSONObject j)
        {
            id = j.optInt("id");
            title = j.optString("title");
        }
        /**
         * Builds an entry by hand, without JSON.
         */
        public NewsfeedList(int id, String title)
        {
            this.id = id;
            this.title = title;
        }
    }

    public PagedList<NewsfeedList> parseLists(Object response) throws JSONException
    {
        JSONObject j = (JSONObject) response;
        return new PagedList<>(j, NewsfeedList.class);
    }

}
