/*
 * Shows an owner's photo albums and photos in one three-column grid: an albums header, a
 * horizontal album strip, a photos header, then one square cell per photo. loadData fetches photos
 * and albums together through PhotosAndAlbumsRequest, in pages of 50. It posts each result to the
 * main handler and appends it to the shared photos and albums lists. Both the outer adapter and
 * the nested album adapter read those lists directly. onBeforeReload returns offset to 0, so the
 * next result replaces both lists instead of appending. The scroll listener keeps requesting pages
 * until the loaded count reaches the reported total.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

public class PhotosFragment extends RecyclerListFragment implements BackPressHandler {
    /**
     * Owner whose photos are shown; onCreate falls back to the current account when no argument or
     * an argument of 0 is given.
     */
    private int ownerId;
    /**
     * Offset of the next page. It grows by 50 after each successful result, and onBeforeReload
     * resets it to 0, which also makes the next result clear both lists.
     */
    private int offset;
    /**
     * Cleared once the loaded photo count equals the total the result reports; while it is false
     * the scroll listener stops paging.
     */
    private boolean hasMore = true;

    /**
     * Filled by loadData and read by index both in the outer adapter, three rows after the leading
     * header, strip and header, and in the album strip adapter.
     */
    private ItemList<Photo> photos = new ItemList<>();
    private ItemList<Album> albums = new ItemList<>();

    /**
     * Stores the owner under owner_id, which onCreate reads back.
     */
    public static PhotosFragment newInstance(int owner) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", owner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
            ownerId = args.getInt("owner_id");
        // An owner of 0 means none was given, so the current account is used.
        if (ownerId == 0)
            ownerId = AccountManager.getCurrentId();
    }

    @Override
    protected void onBeforeReload() {
        super.onBeforeReload();
        // Resetting both makes the next loadData fetch the first page and replace the lists rather
        // than append to them.
        offset = 0;
        hasMore = true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View types come from getItemViewType: 0 for a header, 1 for the album strip and
                // anything else for a photo cell.
                switch (viewType) {
                    case 0:
                        return new HeaderHolder(parent);
                    case 1:
                        return new AlbumsHolder(parent);
                    default:
                        return new PhotoHolder(parent);
                }
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                int type = getItemViewType(position);
                switch (type) {
                    case 0: {
                        // Both header rows share this holder, so every bind sets title, visibility
                        // and margin for either case. Position 0 is the albums header, with its
                        // action button, no content and no bottom margin. Position 2 is the photos
                        // header, with its content shown and a 12dp bottom margin. Setting every
                        // field on each bind matters because a holder can be recycled between the
                        // two positions.
                        HeaderHolder headerHolder = (HeaderHolder) holder;
                        headerHolder.title.setText(position == 0 ? R.string.albums : R.string.photos_header);
                        headerHolder.contentView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                        headerHolder.actionButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                        ((ViewGroup.MarginLayoutParams) headerHolder.itemView.getLayoutParams())
                                .bottomMargin = position == 0 ? 0 : SVApp.dpToPx(12f);
                        break;
                    }
                    case 1:
                        // The strip reads the albums list directly, so a bind only refreshes it.
                        ((AlbumsHolder) holder).albumList.getAdapter().notifyDataSetChanged();
                        break;
                    case 2: {
                        PhotoHolder photoHolder = (PhotoHolder) holder;
                        ViewGroup.LayoutParams params = photoHolder.cover.getLayoutParams();
                        // A freshly created draweeview has no layout params, so they are created
                        // here before sizing.
                        if (params == null)
                            photoHolder.cover.setLayoutParams(params = new RecyclerView.LayoutParams(0, 0));
                        // Cells are square and a third of the list's measured width, matching the
                        // grid's three spans; a 1080 px wide list gives 360 by 360 cells.
                        params.width = params.height = recyclerView.getMeasuredWidth() / 3;
                        final int px = SVApp.dpToPx(1f);
                        photoHolder.cover.setPadding(px, px, px, px);
                        // Photo rows start at position 3, so position 3 shows photos[0].
                        Photo photo = photos.get(position - 3);
                        // The image URL comes from the photo entry that findByWidth returns for
                        // the cell width.
                        photoHolder.cover.setImageURI(photo.findByWidth(params.width).url);
                        photoHolder.cover.setOnClickListener(v -> openPhoto(position, v));
                        break;
                    }
                }
            }

            private void openPhoto(int position, View view) {
                // The preview gets the photo index together with getItemRect, so it can locate the
                // on-screen cell for any index.
                UiHelper.showPhotoPreview(getActivity(), this::getItemRect, photos, position - 3);
            }

            private PhotoViewerOverlay.ItemRect getItemRect(int position) {
                // Converts a photo index back to an adapter position by adding the three leading
                // rows. The cast holds because GridLayoutManager extends LinearLayoutManager. The
                // result is null when that cell is not laid out, for example when it is scrolled
                // off screen.
                View view = ((LinearLayoutManager) getLayoutManager()).findViewByPosition(position + 3);
                return view == null ? null : new PhotoViewerOverlay.ItemRect(view);
            }

            @Override
            public int getItemCount() {
                // The photos header only appears once there are photos: no photos give 2 rows
                // (albums header and strip), and 10 photos give 2 + 11 = 13 rows.
                return 2 + (photos.isEmpty() ? 0 : photos.size() + 1);
            }

            // Positions 0 and 2 are headers, 1 is the album strip, the rest are photos
            @Override
            public int getItemViewType(int position) {
                switch (position) {
                    case 0:
                    case 2:
                        return 0;
                    case 1:
                        return 1;
                    default:
                        return 2;
                }
            }
        };
    }

    @Override
    protected int getVerticalSpacing() {
        return 3;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages only when no load is running, more remains and a first page exists. With
                // 50 photos loaded, the next page is requested once adapter position 47 or later
                // is visible.
                if (!isLoading() && hasMore && !photos.isEmpty() &&
                        layoutManager.findLastVisibleItemPosition() >= photos.size() - 3)
                    loadData();
            }
        });

    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Three spans with one span per photo cell, which is why the cell size is width / 3.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getAdapter().getItemViewType(position);
                // Headers and the album strip take the full row
                if (type == 0 || type == 1)
                    return 3;
                return 1;
            }
        });
        return layoutManager;
    }

    @Override
    public int getTitleRes() {
        return R.string.photos;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    public boolean handleBackPress() {
        // Every back press is consumed by scrolling to the top, wherever the list currently is.
        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    @Override
    protected void loadData() {
        // Marked as loading first, so the scroll listener cannot start a second request while this
        // one runs.
        setLoading(true);
        // Requests 50 items at the current offset; the last argument is true only for the first
        // page.
        new PhotosAndAlbumsRequest(ownerId, 50, offset, offset == 0).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                getMainHandler().post(() -> onResult((PhotosAndAlbumsRequest.PhotosAndAlbumsResult) obj));
            }

            public void onResult(PhotosAndAlbumsRequest.PhotosAndAlbumsResult result) {
                // The first page replaces both lists, so a refresh does not duplicate entries;
                // later pages append.
                if (offset == 0) {
                    photos.clear();
                    albums.clear();
                }
                photos.addAll(result.photos);
                albums.addAll(result.albums);
                // Paging stops when the accumulated count equals the reported total; a total of
                // 120 is reached after pages of 50, 50 and 20.
                if (photos.size() == result.photos.getTotalCount()) {
                    hasMore = false;
                }
                // Runs on the main thread (posted from onSuccess), so the view is updated directly.
                showContent();
                // The offset advances only after a successful result, so a failed page is
                // requested again at the same offset on the next attempt.
                offset += 50;
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // On failure the lists and offset stay unchanged, and the error view is shown
                // through the main handler.
                getMainHandler().post(PhotosFragment.this::showError);
            }
        });
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    /**
     * Serves both header rows; onBindViewHolder decides which parts are visible for each position.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView actionButton;
        View contentView;

        HeaderHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_header, parent, false));
            title = itemView.findViewById(R.id.header_title);
            actionButton = itemView.findViewById(R.id.header_action_button);
            contentView = itemView.findViewById(R.id.header_content);
            actionButton.setOnClickListener(this::onActionClick);
        }

        private void onActionClick(View v) {
            // Opens the full album list for the same owner, wrapped in a ContainerFragment.
            openFragment(ContainerFragment.wrap(ColumnAlbumListFragment.newInstance(ownerId)));
        }
    }

    /**
     * Holds the album strip, whose item view is a RecyclerView created in code with a horizontal
     * layout.
     */
    private class AlbumsHolder extends RecyclerView.ViewHolder {
        private RecyclerView albumList;

        AlbumsHolder(ViewGroup parent) {
            super(new RecyclerView(parent.getContext()));
            albumList = (RecyclerView) itemView;
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            albumList.setLayoutManager(layoutManager);
            albumList.setAdapter(new AlbumsAdapter());
        }

        /**
         * Reads the outer albums list directly, so once notified it shows whatever loadData last
         * stored.
         */
        class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumHolder> {
            @Override
            public AlbumHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return new AlbumHolder(viewGroup);
            }

            @Override
            public void onBindViewHolder(AlbumHolder albumHolder, int i) {
                // Only the first album gets a 12dp start margin, and every other album resets it
                // to 0 because holders are recycled.
                Album album = albums.get(i);
                ((ViewGroup.MarginLayoutParams) albumHolder.itemView.getLayoutParams())
                        .setMarginStart(i == 0 ? SVApp.dpToPx(12f) : 0);
                albumHolder.cover.setImageURI(album.coverUrl);
                albumHolder.title.setText(album.title);
                albumHolder.count.setText(getString(R.string.album_count, String.valueOf(album.count)));
                // The listener captures this album, so a click opens the album that was bound to
                // the holder.
                albumHolder.itemView.setOnClickListener(v -> openAlbum(album, v));
            }

            private void openAlbum(Album album, View v) {
                openFragment(PhotoAlbumFragment.newInstance(ownerId, album.id, album.title,
                        album.description, album.hasDescription));
            }

            @Override
            public int getItemCount() {
                return albums.size();
            }

            private class AlbumHolder extends RecyclerView.ViewHolder {
                TextView title;
                TextView count;
                SimpleDraweeView cover;

                AlbumHolder(ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_attach_book, parent, false));
                    title = itemView.findViewById(R.id.title);
                    count = itemView.findViewById(R.id.count);
                    cover = itemView.findViewById(R.id.cover);
                }
            }
        }
    }

    /**
     * A single photo cell whose whole item view is the draweeview; onBindViewHolder sizes it on
     * each bind.
     */
    public static class PhotoHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView cover;

        public PhotoHolder(ViewGroup parent) {
            super(new SimpleDraweeView(parent.getContext()));
            cover = (SimpleDraweeView) itemView;
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
}
