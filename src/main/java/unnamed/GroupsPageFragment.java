package unnamed;

/**
 * group feed page; its list is backed by PlainRequestLoader
 */
public class GroupsPageFragment extends ListPageFragment {


    @Override
    protected Class<? extends PageViewModel> getViewModelClass() {
        return PlainRequestLoader.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_group;
    }
}
