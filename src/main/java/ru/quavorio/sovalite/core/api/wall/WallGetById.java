/*
 * Fetches wall posts by id and turns each one into a news list item that carries its author's
 * name, photo and verified flag. The response gives profiles, groups and items in separate arrays.
 * Authors are collected first, then each post that passes PostUtils.filter is matched to its
 * author by id. If any of the three arrays is missing, getJSONArray throws JSONException.
 */
package ru.quavorio.sovalite.core.api.wall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.news.NewsEntry;
import ru.quavorio.sovalite.core.api.news.Owner;
import ru.quavorio.sovalite.fragments.news.NewsFragment;
import ru.quavorio.sovalite.utils.PostUtils;
import ru.quavorio.sovalite.utils.TextUtils;

public class WallGetById extends ApiRequest<List<NewsFragment.NewsEntryItem>> {

    /**
     * Each post string is joined with commas into the "posts" parameter. Extended mode asks for
     * the profiles and groups arrays that parseResponse needs to resolve authors.
     */
    public WallGetById(String... posts) {
        super("wall.getById");
        param("extended", true);
        param("fields", "photo_200,verified");
        param("posts", TextUtils.join(posts, ","));
    }

    @Override
    public List<NewsFragment.NewsEntryItem> parseResponse(Object response) throws JSONException {
        JSONObject jsonObject = (JSONObject) response;
        List<NewsFragment.NewsEntryItem> result = new ArrayList<>();
        List<Owner> owners = new ArrayList<>();
        List<Owner> groups = new ArrayList<>();

        JSONArray users = jsonObject.getJSONArray("profiles");
        for (int i = 0; i < users.length(); i++) {
            owners.add(new Owner(users.getJSONObject(i)));
        }

        JSONArray groupsJson = jsonObject.getJSONArray("groups");
        for (int i = 0; i < groupsJson.length(); i++) {
            groups.add(new Owner(groupsJson.getJSONObject(i)));
        }

        JSONArray items = jsonObject.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject fromJson = items.getJSONObject(i);
            // Posts for which the filter returns true are dropped and get no item.
            if (PostUtils.filter(fromJson)) {
                continue;
            }
            NewsEntry entry = new NewsEntry(fromJson);

            Owner postOwner = null;
            // A user source is a positive id that matches a profile id. A group source is
            // negative: a source of -42 matches the group with id 42. The group loop runs second,
            // so a group match replaces a profile match.
            int ownerId = entry.source;
            for (Owner ownerInList : owners) {
                if (ownerInList.id == ownerId) {
                    postOwner = ownerInList;
                    break;
                }
            }
            for (Owner groupInList : groups) {
                if (-groupInList.id == ownerId) {
                    postOwner = groupInList;
                    break;
                }
            }

            // Each item starts collapsed.
            NewsFragment.NewsEntryItem item = new NewsFragment.NewsEntryItem();
            item.entry = entry;
            item.verified = postOwner.verified;
            item.ownerName = postOwner.name;
            item.ownerPhoto = postOwner.avatar;
            item.expanded = false;

            result.add(item);
        }
        return result;
    }
}
