package unnamed;

/**
 * photo feed page; its list is backed by CounterRequestLoader
 */
public class PhotosPageFragment extends ListPageFragment {

    @Override
    protected Class<? extends PageViewModel> getViewModelClass() {
        return CounterRequestLoader.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.news_type_photo;
    }
}
