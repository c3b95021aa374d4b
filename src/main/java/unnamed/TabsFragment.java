/*
 * Supplies three tabs in order: the groups tab, an API list of groups, then an API list of users.
 */
package unnamed;

public class TabsFragment extends BaseTabsFragment {
	@Override
	protected ToolbarTextFragment[] createChildFragments() {
		return new ToolbarTextFragment[] {
				new GroupsTabFragment(),
				ApiListFragment.newInstance("groups", "group"),
				ApiListFragment.newInstance("users", "user")
		};
	}
}
