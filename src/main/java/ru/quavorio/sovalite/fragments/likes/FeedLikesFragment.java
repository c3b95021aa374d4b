/*
 * Shows the three liked-content categories (news, comments, videos) as big tabs. The tab order
 * follows the array order returned here.
 */
package ru.quavorio.sovalite.fragments.likes;

import ru.quavorio.sovalite.fragments.base.BigTabsFragment;
import ru.quavorio.sovalite.fragments.base.ToolbarFragment;
import ru.quavorio.sovalite.fragments.likes.categories.FLCommentsFragment;
import ru.quavorio.sovalite.fragments.likes.categories.FLNewsFragment;
import ru.quavorio.sovalite.fragments.likes.categories.FLVideosFragment;

public class FeedLikesFragment extends BigTabsFragment {
    @Override
    protected ToolbarFragment[] createFragments() {
        return new ToolbarFragment[]{new FLNewsFragment(), new FLCommentsFragment(), new FLVideosFragment()};
    }
}
