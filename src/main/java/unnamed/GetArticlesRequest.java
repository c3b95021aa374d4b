/*
 * Looks up one link with articles.getByLink and wraps every returned entry as an Article in a
 * Response.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;

/**
 * The article an "@..." link points at, for the article reader.
 */
public class GetArticlesRequest extends ApiRequest<GetArticlesRequest.Response> {

    public GetArticlesRequest(String link) {
        super("articles.getByLink");
        param("links", link);
    }

    @Override
    public Response parseResponse(Object response) throws JSONException {
        Response result = new Response();
        // The reply may be a bare array or an object with "items"; an object without items yields
        // an empty list.
        JSONArray items = response instanceof JSONArray ? (JSONArray) response : ((JSONObject) response).optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            result.articles.add(new Article("article", items.getJSONObject(i)));
        return result;
    }

    public static class Response {
        public List<Article> articles = new ArrayList<>();
    }
}
