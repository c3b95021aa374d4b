package unnamed;

/**
 * video feed page; its list is backed by GenericFeedViewModel
 */
public class VideosPageFragment extends ListPageFragment {
    protected Class<? extends PageViewModel> getViewModelClass() {
        return GenericFeedViewModel.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_video;
    }
}
