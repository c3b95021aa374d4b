/*
 * Feeds BaseListViewModel with GetLikesFeed requests for the "post" type.
 */
package unnamed;

public class PostsFeedViewModel extends BaseListViewModel {
    @Override
    protected NewsfeedRequest createRequest() {
        return new GetLikesFeed("post");
    }
}
