/*
 * List page titled with the post news-type string, using DocumentRequestLoader as its view model
 * class.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class NewsPageFragment extends BaseListFragment {

    @Override
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return DocumentRequestLoader.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_post;
    }
}
