/*
 * A tab built on the base list screen that takes its data from PostsWallViewModel and has refresh
 * turned off.
 */
package unnamed;

public class GroupsTabFragment extends BaseListFragment {
	@Override
	protected Class<? extends BaseListViewModel> getViewModelClass() {
		return PostsWallViewModel.class;
	}
	
	@Override
	public int getTitleRes() {
		return 2131886433;
	}
	
	@Override
	public boolean isRefreshEnabled() {
		return false;
	}
}
