/*
 * Builds a newsfeed request that asks for posts by default and parses the reply into a Result of
 * FeedPost items, profiles, groups and a next_from cursor. The chainable setters change sources
 * and filters before the call is sent. setMethod lets subclasses reuse every parameter under
 * another method name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

public class NewsfeedRequest extends ApiRequest
{
    /**
     * getMethod returns this field, so the name passed to super stays "newsfeed.get" while
     * setMethod changes what getMethod reports.
     */
    private String method = "newsfeed.get";

    public NewsfeedRequest()
    {
        super("newsfeed.get");
        param("filters", "post");
        param("fields", "verified,photo_200");
    }
    /**
     * Subclasses send the same parameters to another feed method.
     */
    public void setMethod(String method)
    {
        this.method = method;
    }

    @Override
    public String getMethod()
    {
        return method;
    }

    public static class Result
    {
        public List<FeedPost> items = new ArrayList<>();
        public List<UserProfile> profiles = new ArrayList<>();
        public List<UserProfile> groups = new ArrayList<>();
        public String nextFrom;
    }

    @Override
    public Object parseResponse(Object responseRaw) throws JSONException {
        return parseFeed(responseRaw);
    }

    public NewsfeedRequest setSourceList(int listId)
    {
        // listId 7 gives source_ids "list7".
        param("source_ids", "list"+listId);
        return this;
    }

    public NewsfeedRequest setSourcesFriends()
    {
        param("source_ids", "friends,following");
        return this;
    }

    public NewsfeedRequest setFilterPhotos()
    {
        // Each filter setter calls param with "filters", the key the constructor set to "post".
        param("filters", "photo,photo_tag,wall_photo");
        return this;
    }

    public NewsfeedRequest setFilterVideo() {
        param("filters", "video");
        return this;
    }

    public NewsfeedRequest setFilterAudio()
    {
        param("filters", "audio");
        return this;
    }

    public Result parseFeed(Object response /* Возвращаемый объект из API */) throws JSONException
    {
        Result r =
                new Result();
        JSONObject j = (JSONObject) response;
        JSONArray array = j.getJSONArray("items");
        // Парсим записи, пропуская рекламные
        for(int i = 0; i < array.length(); i++) {
            JSONObject o=array.getJSONObject(i);
            // Ad posts are dropped before FeedPost parsing, so items can be shorter than the raw
            // array.
            if(AttachmentsLayout.isAdPost(o))
                continue;
            r.items.add(new FeedPost(o));
        }
        // Unlike the other parsers, which check for these arrays first, this one requires profiles
        // and groups; getJSONArray throws JSONException if either is absent.
        array= j.getJSONArray("profiles");
        // Парсим профили пользователей
        for(int i = 0; i < array.length(); i++)
            r.profiles.add(new UserProfile(array.getJSONObject(i)));
        array=j.getJSONArray("groups");
        // Парсим сообщества
        for(int i = 0; i < array.length(); i++)
            r.groups.add(new UserProfile(array.getJSONObject(i)));
        // null rather than "" when next_from is absent.
        r.nextFrom=j.optString("next_from", null);
        return r;
    }

}
