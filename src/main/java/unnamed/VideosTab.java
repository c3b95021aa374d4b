/*
 * A list tab that hands VideosViewModel to its base class, uses the videos string as its title and
 * turns refresh off.
 */
package unnamed;

import ru.quavorio.sovalite.R;

public class VideosTab extends BaseListFragment {
    @Override
    protected Class<? extends BaseListViewModel> getViewModelClass() {
        return VideosViewModel.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.videos;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }
}
