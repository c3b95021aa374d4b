/*
 * Gives the search overlay three pages, whose array order sets the tab order.
 */
package unnamed;

public class TabbedPagesFragment extends SearchOverlay {

	@Override
	protected PagedListFragment2[] createPages() {
		return new PagedListFragment2[] {new PeopleSearchFragment(), new VideoListFragment(), new MediaListFragment()};
	}
}
