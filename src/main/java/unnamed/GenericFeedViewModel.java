/*
 * Feeds BaseListViewModel with NewsfeedRequest pages configured by setFilterAudio.
 */
package unnamed;

public class GenericFeedViewModel extends BaseListViewModel {
    @Override
    protected NewsfeedRequest createRequest() {
        return new NewsfeedRequest().setFilterAudio();
    }
}
