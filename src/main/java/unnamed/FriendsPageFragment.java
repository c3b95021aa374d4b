package unnamed;

/**
 * friends feed page; its list is backed by DefaultFeedViewModel
 */
public class FriendsPageFragment extends ListPageFragment {

    @Override
    protected Class<? extends PageViewModel> getViewModelClass() {
        return DefaultFeedViewModel.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.friends_feed;
    }
}
