package unnamed;

/**
 * post feed page; its list is backed by DocumentRequestLoader
 */
public class NewsPageFragment extends ListPageFragment {

    @Override
    protected Class<? extends PageViewModel> getViewModelClass() {
        return DocumentRequestLoader.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_post;
    }
}
