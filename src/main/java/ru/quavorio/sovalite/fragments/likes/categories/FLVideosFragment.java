/*
 * A tab of the liked-content screen that shows liked videos through the shared news list, backed
 * by FeedLikesVideosViewModel, with pull-to-refresh turned off and the generic videos string as
 * title.
 */
package ru.quavorio.sovalite.fragments.likes.categories;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.news.AbstractNewsFragment;
import ru.quavorio.sovalite.viewmodels.impl.AbstractNewsViewModel;
import ru.quavorio.sovalite.viewmodels.likes.FeedLikesVideosViewModel;

public class FLVideosFragment extends AbstractNewsFragment {
    @Override
    protected Class<? extends AbstractNewsViewModel> getModel() {
        return FeedLikesVideosViewModel.class;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.videos;
    }
}
