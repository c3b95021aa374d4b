/*
 * Supplies three child tabs in order: PhotosTab, PhotoAlbumsTab and VideosTab, all
 * ToolbarTextFragment instances.
 */
package unnamed;

public class MediaTabsFragment extends BaseTabsFragment {
    @Override
    protected ToolbarTextFragment[] createChildFragments() {
        return new ToolbarTextFragment[] {
            new PhotosTab(),
            new PhotoAlbumsTab(),
            new VideosTab()
        };
    }
}
