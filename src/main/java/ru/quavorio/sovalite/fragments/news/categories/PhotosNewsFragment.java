/*
 * Photo category of the news feed: supplies PhotosNewsViewModel as its model and the photos string
 * as its title, leaving everything else to AbstractNewsFragment.
 */
package ru.quavorio.sovalite.fragments.news.categories;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.news.AbstractNewsFragment;
import ru.quavorio.sovalite.viewmodels.impl.AbstractNewsViewModel;
import ru.quavorio.sovalite.viewmodels.news.PhotosNewsViewModel;

public class PhotosNewsFragment extends AbstractNewsFragment {
    @Override
    protected Class<? extends AbstractNewsViewModel> getModel() {
        return PhotosNewsViewModel.class;
    }

    @Override
    public int getTitleResId() {
        return R.string.photos;
    }
}
