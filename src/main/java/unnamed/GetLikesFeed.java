/*
 * Sets up a NewsfeedRequest for newsfeed.getLikesFeed, filtered by the given like types, with
 * extended results and the listed profile fields.
 */
package unnamed;

public class GetLikesFeed extends NewsfeedRequest {
    public GetLikesFeed(String type) {
        setMethod("newsfeed.getLikesFeed");
        param("like_types", type);
        param("fields", "id,first_name,first_name_dat,last_name,last_name_dat,sex,screen_name,photo_50,photo_100,photo_200,online,video_files,verified,trending,is_member,friend_status");
        param("extended", true);
    }
}
