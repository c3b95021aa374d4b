/*
 * Search component for the discover screen. It supplies three result pages (all results, users and
 * groups, in that order) and keeps every other behavior of the parent.
 */
package ru.quavorio.sovalite.fragments.components;

import ru.quavorio.sovalite.fragments.search.AbstractSearchFragment;
import ru.quavorio.sovalite.fragments.search.SearchAllFragment;
import ru.quavorio.sovalite.fragments.search.SearchGroupsFragment;
import ru.quavorio.sovalite.fragments.search.SearchUsersFragment;

public class DiscoverSearchComponent extends GrouppedSearchComponent {
    @Override
    protected AbstractSearchFragment[] createFragments() {
        return new AbstractSearchFragment[]{new SearchAllFragment(), new SearchUsersFragment(), new SearchGroupsFragment()};
    }
}
