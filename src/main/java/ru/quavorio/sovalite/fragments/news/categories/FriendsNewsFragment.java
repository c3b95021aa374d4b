/*
 * Friends category of the news feed: supplies FriendsNewsViewModel as its model and the friends
 * string as its title, leaving the rest to AbstractNewsFragment.
 */
package ru.quavorio.sovalite.fragments.news.categories;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.fragments.news.AbstractNewsFragment;
import ru.quavorio.sovalite.viewmodels.impl.AbstractNewsViewModel;
import ru.quavorio.sovalite.viewmodels.news.FriendsNewsViewModel;

public class FriendsNewsFragment extends AbstractNewsFragment {
    @Override
    protected Class<? extends AbstractNewsViewModel> getModel() {
        return FriendsNewsViewModel.class;
    }

    @Override
    public int getTitleResId() {
        return R.string.friends;
    }
}
