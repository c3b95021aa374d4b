/*
 * List page titled with the group news-type string, using PlainRequestLoader as its view model
 * class.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class GroupsPageFragment extends BaseListFragment {


    @Override
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return PlainRequestLoader.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_group;
    }
}
