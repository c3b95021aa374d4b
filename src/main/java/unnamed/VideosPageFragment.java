/*
 * List page titled with the video news-type string, using GenericFeedViewModel.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class VideosPageFragment extends BaseListFragment {
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return GenericFeedViewModel.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_video;
    }
}
