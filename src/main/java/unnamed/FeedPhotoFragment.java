/*
 * Shows the newest feed photos as a paged list. loadPage runs GetFeedPhotosRequest and hands the
 * parsed page to postItems, or shows the error state on failure. PhotoHolder binds each Photo to
 * one image view.
 */
package unnamed;

import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;

/**
 * The More tab's photo feed entry: the newest photos of the news feed.
 */
public class FeedPhotoFragment extends PagedListFragment<Photo, FeedPhotoFragment.PhotoHolder> {
    @Override
    protected Class<? extends PhotoHolder> getHolderClass() {
        return PhotoHolder.class;
    }

    @Override
    public int getTitleRes() {
        return R.string.nav_feed_photo_title;
    }

    @Override
    protected int getPageSize() {
        // Each load asks for 50 items; this value reaches loadPage as count.
        return 50;
    }

    @Override
    protected void loadPage(int count, int offset) {
        // Only count is sent to the request.
        new GetFeedPhotosRequest(count).exec(new ApiCallback<PagedList<Photo>>() {
            @Override
            public void onSuccess(PagedList<Photo> res) {
                postItems(res);
            }

            @Override
            public void onFailed(Exception e) {
                // A failure is logged and then turned into the fragment's error state.
                e.printStackTrace();
                postShowError();
            }
        });
    }

    public static class PhotoHolder extends PagedListFragment.ItemHolder<Photo> {
        SimpleDraweeView imageView;

        public PhotoHolder(ViewGroup parent) {
            super(parent, R.layout.list_feed_photo);
            imageView = findView(R.id.feed_photo_image);
        }

        @Override
        public <F extends PagedListFragment> void bind(F fragment, Photo item) {
            // getWidest can return null, which this line guards against; setImageURI(null) then
            // clears the view instead of keeping a recycled row's old photo.
            Photo.PhotoSize size = item.getWidest();
            imageView.setImageURI(size == null ? null : size.url);
        }
    }
}
