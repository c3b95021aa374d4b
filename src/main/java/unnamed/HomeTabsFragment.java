/*
 * Hosts a single child, an unfiltered feed list, and passes back presses to the child currently
 * shown.
 */
package unnamed;

public class HomeTabsFragment extends BaseTabsFragment {
    @Override
    protected ToolbarTextFragment[] createChildFragments() {
        return new ToolbarTextFragment[]{new GroupListFragment()};
    }

    @Override
    public boolean handleBackPress() {
        if (((BackPressHandler) fragments[viewPager.getCurrentItem()]).handleBackPress())
            return true;
        return false;
    }
}
