/*
 * Shows two tabs for the current account id: a UserListFragment and an admin-filtered
 * FriendsFragment.
 */
package unnamed;

public class ProfileTabsFragment extends BaseTabsFragment {

    @Override
    protected ToolbarTextFragment[] createChildFragments() {
        return new ToolbarTextFragment[]{UserListFragment.newInstance(AccountManager.getCurrentId()), FriendsFragment.newAdminInstance(AccountManager.getCurrentId())};
    }
}
