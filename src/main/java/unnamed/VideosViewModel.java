/*
 * Feeds BaseListViewModel with GetLikesFeed requests for the "video" type.
 */
package unnamed;

public class VideosViewModel extends BaseListViewModel {
    @Override
    protected NewsfeedRequest createRequest() {
        return new GetLikesFeed("video");
    }
}
