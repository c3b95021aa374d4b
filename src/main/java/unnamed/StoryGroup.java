/*
 * Groups one owner's stories. The constructor parses a JSON array into StoryItem entries and takes
 * the group's owner id from the first one. Each StoryItem holds either a photo or a video, chosen
 * by its "type" key, with the other left null.
 */
package unnamed;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.core.Photo;

public class StoryGroup {
    public List<StoryItem> items;
    public int ownerId;

    public StoryGroup(JSONArray o) {
        items = new ItemList<>(o, StoryItem.class);
        // An empty array makes get(0) throw IndexOutOfBoundsException, so every group needs at
        // least one story.
        ownerId = items.get(0).ownerId;
    }

    public static class StoryItem {
        // photo and video are two different entities, but are merged here
        public int id;
        public int ownerId;

        public StoryType type;

        public long date;

        public Photo photo;
        public Video video;

        /**
         * Like the other can flags, canSee is true only for the value 1.
         */
        public boolean canSee;
        public boolean canHide;
        public boolean canShare;
        public boolean canReply;
        public boolean canComment;

        public enum StoryType {
            VIDEO, PHOTO
        }

        public StoryItem(JSONObject o) {
            id = o.optInt("id");
            ownerId = o.optInt("owner_id");
            date = o.optLong("date");
            canSee = o.optInt("can_see") == 1;
            String typeName = o.optString("type");
            // The type string is upper-cased to match the enum, e.g. "video" gives VIDEO. A
            // missing type defaults to PHOTO, and any other name makes valueOf throw
            // IllegalArgumentException.
            if (!typeName.isEmpty()) {
                type = StoryType.valueOf(typeName.toUpperCase());
            } else {
                type = StoryType.PHOTO;
            }
            switch (type) {
                case PHOTO:
                    photo = new Photo(o.optJSONObject("photo"));
                    break;
                case VIDEO:
                    video = new Video("video", o.optJSONObject("video"));
                    break;
            }
            canShare = o.optInt("can_share") == 1;
            canComment = o.optInt("can_comment") == 1;
            canReply = o.optInt("can_reply") == 1;
            canHide = o.optInt("can_hide") == 1;
        }
    }
}
