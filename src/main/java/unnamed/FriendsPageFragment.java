/*
 * List page titled with the friends feed string, using DefaultFeedViewModel as its view model
 * class.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class FriendsPageFragment extends BaseListFragment {

    @Override
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return DefaultFeedViewModel.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.friends_feed;
    }
}
