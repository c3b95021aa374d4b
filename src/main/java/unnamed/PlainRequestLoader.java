/*
 * List view model requesting newsfeed photos, with sources restricted to friends.
 */
package unnamed;

public class PlainRequestLoader extends BaseListViewModel {

    @Override
    protected NewsfeedRequest createRequest() {
        return new NewsfeedRequest()
                .setFilterPhotos()
                .setSourcesFriends();
    }
}
