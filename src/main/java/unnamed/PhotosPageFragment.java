/*
 * List page titled with the photo news-type string, using CounterRequestLoader as its view model
 * class.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class PhotosPageFragment extends BaseListFragment {

    @Override
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return CounterRequestLoader.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_photo;
    }
}
