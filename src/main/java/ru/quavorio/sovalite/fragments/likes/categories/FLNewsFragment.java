/*
 * A tab of the liked-content screen that shows liked feed posts through the shared news list,
 * backed by FeedLikesNewsViewModel, with pull-to-refresh turned off and the flikes_feed string as
 * title.
 */
package ru.quavorio.sovalite.fragments.likes.categories;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.news.AbstractNewsFragment;
import ru.quavorio.sovalite.viewmodels.impl.AbstractNewsViewModel;
import ru.quavorio.sovalite.viewmodels.likes.FeedLikesNewsViewModel;

public class FLNewsFragment extends AbstractNewsFragment {
    @Override
    protected Class<? extends AbstractNewsViewModel> getModel() {
        return FeedLikesNewsViewModel.class;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.flikes_feed;
    }
}
