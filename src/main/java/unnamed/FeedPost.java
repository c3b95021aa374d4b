/*
 * Parses one post JSON object into public fields and keeps the raw object for getJson. Counters
 * are read only when their sub-objects exist. Attachments come from the attachments array, an
 * audio block, the photos and video pages, and the first copy_history entry, which is parsed as
 * another FeedPost one depth deeper. The text is kept both full and possibly shortened, and
 * getText picks one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedPost {
    /**
     * depth counts the repost levels above this post; the public constructor starts at 0.
     */
    FeedPost(JSONObject data, int depth) throws JSONException
    {

        parseJson(data, depth);
        // The raw JSON is stored only after parsing succeeds; a JSONException leaves no object at
        // all.
        json = data;
    }

    private JSONObject json;
    public JSONObject getJson() {
        return json;
    }

    public FeedPost(JSONObject data) throws JSONException
    {
        this(data, 0);
    }

    public int sourceId;
    public String type;
    public long date;
    public int postId;
    public String postType;
    public boolean markedAsAds;
    public boolean pinned;
    public int viewCount;
    public boolean favorite;
    public boolean userLiked;
    public int likeCount;
    public int commentCount;
    private CharSequence plainText;
    private CharSequence formattedText;
    public List<Attachment> attachments = new ArrayList<>();
    public int repostCount;
    public int fromId;
    public boolean canDelete;
    public boolean canEdit;
    public boolean zoomText;
    public int ownerId;
    public int createdBy;
    public int signerId;

    /**
     * Inner non-static class, so each instance belongs to a FeedPost; all four keys are required,
     * and a missing one throws JSONException.
     */
    public class Copyright
    {
        public int id;
        public String link;
        public String type;
        public String name;
        public Copyright(JSONObject j) throws JSONException
        {
            id = j.getInt("id");
            link = j.getString("link");
            type = j.getString("type");
            name = j.getString("name");
        }
    }
    public Copyright copyright;

    public boolean isReply()
    {
        // postType comes from optString, so it is "" rather than null when absent, and this then
        // returns false.
        return postType.equals("reply");
    }

    private void parseJson(JSONObject j, int depth) throws JSONException
    {
        // Each fallback lets the parser read objects that use either key: without "type" it uses
        // post_type, owner_id falls back to source_id, and post_id falls back to id.
        type = j.optString("type", j.optString("post_type"));
        ownerId = j.optInt("owner_id", j.optInt("source_id"));

        sourceId = j.optInt("source_id", j.optInt("from_id")); // Источник записи
        fromId = j.optInt("from_id"); // ID пользователя/сообщества
        date = j.optLong("date"); // Дата публикации
        postId = j.optInt("post_id", j.optInt("id"));
        postType = j.optString("post_type"); // Тип записи
        markedAsAds = j.optInt("marked_as_ads", 0) == 1;
        pinned = j.optInt("is_pinned") == 1;
        if(j.has("views"))
            viewCount = j.getJSONObject("views").getInt("count"); // Информация о просмотрах
        favorite = j.optBoolean("is_favorite"); // Находится ли запись в избранном
        if(j.has("likes"))
        {
            // A likes object that is present must carry both count and user_likes, or getInt
            // throws.
            likeCount = j.getJSONObject("likes").getInt("count");
            userLiked = j.getJSONObject("likes").getInt("user_likes") == 1;
        }
        if(j.has("comments"))
            commentCount = j.getJSONObject("comments").getInt("count");
        if(j.has("reposts"))
            repostCount = j.getJSONObject("reposts").getInt("count");
        canDelete = j.optInt("can_delete") == 1;
        canEdit = j.optInt("can_edit") == 1;
        zoomText = j.optBoolean("zoom_text");
        createdBy = j.optInt("created_by");
        signerId = j.optInt("signer_id");
        if(j.has("attachments")) {
            JSONArray a = j.getJSONArray("attachments");
            for (int i = 0; i < a.length(); i++)
                attachments.add(Attachment.fromJson(a.getJSONObject(i)));
        }
        // Audio items are added only when the post type is exactly "audio".
        if(j.has("audio") && type.equals("audio")) {
            JSONArray a = j.getJSONObject("audio").getJSONArray("items");
            for (int i = 0; i < a.length(); i++)
                attachments.add(new Audio2("audio", a.getJSONObject(i)));
        }
        String text = j.optString("text");
        plainText = TextFormatter.formatText(text);
        // plainText is the whole formatted text; formattedText is the formatted short version for
        // long texts and the same object otherwise.
        if(TextUtils2.isLongText(text))
            formattedText = TextFormatter.formatText(TextUtils2.shortenText(text));
        else
            formattedText = plainText;
        // Only the first copy_history entry is used; an empty array adds nothing.
        if(j.has("copy_history") && !(j.optJSONArray("copy_history").length() == 0)) {
            JSONObject copy = j.optJSONArray("copy_history").getJSONObject(0);
            attachments.add(new PlaceholderAttachment(depth + 1, new FeedPost(copy, depth + 1)));
        }
        if(j.has("copyright"))
            copyright = new Copyright(j.getJSONObject("copyright"));
        if(j.has("photos"))
            attachments.addAll(new PagedList(j.getJSONObject("photos"),
                    PhotoAttachment.class));
        if(j.has("video"))
            attachments.addAll(new PagedList(j.getJSONObject("video"),
                    Video.class));
    }

    public CharSequence getText(boolean formatted)
    {
        return formatted ? formattedText : plainText;
    }

    public String getTextString()
    {
        return getText(false).toString();
    }
}
