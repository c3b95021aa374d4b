package unnamed;

public class MediaTabsFragment extends BaseNavFragment {
    @Override
    protected BaseFragment[] createChildFragments() {
        // Array order is the tab order: photos, photo albums, then videos.
        return new BaseFragment[] {
            new PhotosTab(),
            new PhotoAlbumsTab(),
            new VideosTab()
        };
    }
}
