/*
 * A list tab that hands PostsFeedViewModel to its base class, uses the photos_tab string as its
 * title and turns refresh off.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class PhotosTab extends BaseListFragment {
    @Override
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return PostsFeedViewModel.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.photos_tab;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }
}
