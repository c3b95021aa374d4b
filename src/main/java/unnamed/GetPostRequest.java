/*
 * Loads posts with wall.getById and builds a feed row from the first one. parseResponse first
 * fills the profiles and groups maps, then wraps the first post in a PostItem. Owner and signer
 * names come through find, which picks a map by the id's sign.
 */
package unnamed;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.api.ApiRequest;
import ru.quavorio.sovalite.core.api.UserProfile;

/**
 * One post by its "owner_post" or "owner_post_key" id, with its authors, ready for the feed
 * adapter. item stays null when the post is missing or filtered out.
 */
public class GetPostRequest extends ApiRequest<GetPostRequest.PostLoadResult> {

    public GetPostRequest(String post) {
        super("wall.getById");
        param("posts", post);
        param("extended", true);
        param("fields", "verified,photo_200");
    }

    @Override
    public PostLoadResult parseResponse(Object response) throws JSONException {
        JSONObject o = (JSONObject) response;
        PostLoadResult result = new PostLoadResult();
        // Users are keyed by id and groups by their positive id, as the feed adapter looks them up.
        JSONArray profiles = o.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            UserProfile profile = new UserProfile(profiles.getJSONObject(i));
            result.profiles.put(profile.id, profile.getPresenter());
        }
        JSONArray groups = o.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            UserProfile group = new UserProfile(groups.getJSONObject(i));
            result.groups.put(group.id, group.getPresenter());
        }
        JSONArray items = o.optJSONArray("items");
        // The request returns early with item still null when there are no items or the first is
        // an ad. Only the first item is ever used, even when several posts were requested.
        if (items == null || items.length() == 0 || AttachmentsLayout.isAdPost(items.getJSONObject(0)))
            return result;
        FeedPost post = new FeedPost(items.getJSONObject(0));
        WallFragment.PostItem item = new WallFragment.PostItem();
        item.post = post;
        // A post from a community has a negative sourceId, e.g. -77, which find looks up as groups
        // key 77.
        UserOrGroup owner = result.find(post.sourceId);
        item.text = owner.name;
        item.avatarUrl = owner.photoUrl;
        item.isFromAd = owner.verified;
        item.isLast = owner.open;
        // A signerId of 0 means no signer; otherwise the signer's name becomes the repost label.
        if (post.signerId != 0)
            item.repostLabel = result.find(post.signerId).name;
        result.item = item;
        return result;
    }

    public static class PostLoadResult {
        public WallFragment.PostItem item;
        public SparseArray<UserOrGroup> profiles = new SparseArray<>();
        public SparseArray<UserOrGroup> groups = new SparseArray<>();

        private UserOrGroup find(int id) {
            UserOrGroup owner = id > 0 ? profiles.get(id) : groups.get(-id);
            // An id missing from both maps yields a blank UserOrGroup, so the reads above get
            // default values instead of a NullPointerException.
            return owner != null ? owner : new UserOrGroup();
        }
    }
}
