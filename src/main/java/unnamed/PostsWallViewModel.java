/*
 * Feeds BaseListViewModel with GetFaves requests for the "post" type.
 */
package unnamed;

public class PostsWallViewModel extends BaseListViewModel {
    @Override
    protected NewsfeedRequest createRequest() {
        return new GetFaves("post");
    }
}
