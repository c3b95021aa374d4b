/*
 * Feeds BaseListViewModel with GetLikesFeed requests for the "comment" type, one per page.
 */
package unnamed;

public class CommentsViewModel extends BaseListViewModel {
    @Override
    protected NewsfeedRequest createRequest() {
        return new GetLikesFeed("comment");
    }
}
