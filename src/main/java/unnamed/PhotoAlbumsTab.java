/*
 * A list tab that hands CommentsViewModel to its base class, uses the photo_albums string as its
 * title and turns refresh off.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class PhotoAlbumsTab extends BaseListFragment {
    @Override
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return CommentsViewModel.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.photo_albums;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }
}
