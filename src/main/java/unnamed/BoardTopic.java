/*
 * Holds one discussion-board topic read from a JSON object: timestamps, author ids, status flags,
 * comment count, last comment text and a formatted version of that text.
 */
package unnamed;

import org.json.JSONObject;

public class BoardTopic {
    public int topicId;
    public String title;
    public long createdAt;
    public int createdBy;
    public long updatedAt;
    public int updatedBy;
    public boolean closed;
    public boolean fixed;
    public int commentsCount;
    public String lastComment;
    public CharSequence formattedLastComment;

    public BoardTopic(JSONObject topic) {
        topicId = topic.optInt("id");
        title = topic.optString("title");
        createdAt = topic.optLong("created");
        createdBy = topic.optInt("created_by");
        updatedAt = topic.optLong("updated");
        updatedBy = topic.optInt("updated_by");
        // closed and fixed are true only when the field equals 1; an absent key or any other
        // number gives false.
        closed = topic.optInt("is_closed") == 1;
        fixed = topic.optInt("is_fixed") == 1;
        commentsCount = topic.optInt("comments");
        lastComment = topic.optString("last_comment");
        formattedLastComment = TextFormatter.format(lastComment, 22);
    }
}
