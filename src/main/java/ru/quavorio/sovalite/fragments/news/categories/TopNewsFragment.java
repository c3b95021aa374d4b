/*
 * Top category of the news feed: supplies TopNewsViewModel as its model and the interesting string
 * as its title, leaving everything else to AbstractNewsFragment.
 */
package ru.quavorio.sovalite.fragments.news.categories;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.news.AbstractNewsFragment;
import ru.quavorio.sovalite.viewmodels.impl.AbstractNewsViewModel;
import ru.quavorio.sovalite.viewmodels.news.TopNewsViewModel;

public class TopNewsFragment extends AbstractNewsFragment {
    @Override
    protected Class<? extends AbstractNewsViewModel> getModel() {
        return TopNewsViewModel.class;
    }

    @Override
    public int getTitleResId() {
        return R.string.interesting;
    }
}
