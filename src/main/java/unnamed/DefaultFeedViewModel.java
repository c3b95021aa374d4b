/*
 * Feeds BaseListViewModel with NewsfeedRequest pages configured by setSourcesFriends.
 */
package unnamed;

public class DefaultFeedViewModel extends BaseListViewModel {
    @Override
    protected NewsfeedRequest createRequest() {
        return new NewsfeedRequest().setSourcesFriends();
    }
}
