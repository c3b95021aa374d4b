/*
 * List view model whose request is a newsfeed filtered to videos.
 */
package unnamed;

public class CounterRequestLoader extends BaseListViewModel {

    @Override
    protected NewsfeedRequest createRequest() {
        return new NewsfeedRequest().setFilterVideo();
    }
}
