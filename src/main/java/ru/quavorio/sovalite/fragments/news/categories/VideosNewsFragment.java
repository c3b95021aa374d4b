/*
 * Video category of the news feed: supplies VideosNewsViewModel as its model and the videos string
 * as its title, leaving everything else to AbstractNewsFragment.
 */
package ru.quavorio.sovalite.fragments.news.categories;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.news.AbstractNewsFragment;
import ru.quavorio.sovalite.viewmodels.impl.AbstractNewsViewModel;
import ru.quavorio.sovalite.viewmodels.news.VideosNewsViewModel;

public class VideosNewsFragment extends AbstractNewsFragment {
    @Override
    protected Class<? extends AbstractNewsViewModel> getModel() {
        return VideosNewsViewModel.class;
    }

    @Override
    public int getTitleResId() {
        return R.string.videos;
    }
}
