/*
 * Shows one owner's photos as a three-column grid, with an albums section on top. Adapter
 * positions are fixed: 0 is the albums header, 1 a horizontal album list, 2 the all-photos header,
 * and every later position is a photo at index position minus 3. onLoad requests pages of
 * LOAD_COUNT photos at offset; offset 0 replaces both lists, and later pages append. A scroll
 * listener asks for the next page near the end until the collected count reaches the total the
 * server reports. The grid's span lookup widens headers and the album row to the full width.
 */
package ru.quavorio.sovalite.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.photos.Album;
import ru.quavorio.sovalite.core.api.photos.PhotosGetExtended;
import ru.quavorio.sovalite.core.auth.AccountsManager;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.base.SLRootFragment;
import ru.quavorio.sovalite.fragments.base.SingleBigTabFragment;
import ru.quavorio.sovalite.fragments.photos.AlbumViewFragment;
import ru.quavorio.sovalite.fragments.photos.AlbumsListFragment;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class PhotosFragment extends RecyclerLoaderFragment implements SLRootFragment {
    private static final String EXTRA_OWNER = "owner_id";
    /**
     * View types returned by getItemViewType; the title type is shared by positions 0 and 2.
     */
    private static final int TYPE_TITLE = 0, TYPE_ALBUMS = 1, TYPE_PHOTO = 2;
    /**
     * Page size, also the step by which offset advances after each successful load.
     */
    private static final int LOAD_COUNT = 50;

    /**
     * Column count, reused for the grid, the photo cell width and getSpanCountBottom.
     */
    public static final int SPAN_COUNT = 3;

    /**
     * ownerId comes from the arguments or the current account; offset is the start of the next
     * photo page.
     */
    private int ownerId, offset;
    /**
     * Cleared once the collected photos reach the reported total.
     */
    private boolean canLoadMore = true;
    private VKArrayList<Photo> photos = new VKArrayList<>();
    private VKArrayList<Album> albums = new VKArrayList<>();

    private class TitleHolder extends RecyclerView.ViewHolder {
        TextView title = itemView.findViewById(R.id.photos_header);
        TextView showAll = itemView.findViewById(R.id.photos_show_all);
        View padder = itemView.findViewById(R.id.photos_divider);

        TitleHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.photos_header, parent, false));
            // The show-all link opens the album list for the same owner.
            showAll.setOnClickListener(v ->
                    navigate(SingleBigTabFragment.create(AlbumsListFragment.create(ownerId))));
        }
    }

    /**
     * The item view is the drawee itself, sized during binding; FIT_CENTER keeps the whole image
     * visible inside the square cell.
     */
    public static class PhotoHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView drawee = (SimpleDraweeView) itemView;

        public PhotoHolder(@NonNull ViewGroup parent) {
            super(new SimpleDraweeView(parent.getContext()));
            drawee.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    /**
     * Nested horizontal list of albums. It reads the fragment's albums list directly, which is why
     * TYPE_ALBUMS binding only refreshes it.
     */
    private class AlbumsHolder extends RecyclerView.ViewHolder {
        /**
         * This field shadows the fragment's recycler, so inside the holder recycler means the
         * nested horizontal list.
         */
        private RecyclerView recycler = (RecyclerView) itemView;

        class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumHolder> {

            private class AlbumHolder extends RecyclerView.ViewHolder {
                TextView title = itemView.findViewById(R.id.album_title);
                TextView subtitle = itemView.findViewById(R.id.album_subtitle);
                SimpleDraweeView cover = itemView.findViewById(R.id.album_cover);

                AlbumHolder(@NonNull ViewGroup parent) {
                    super(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_layout, parent, false));
                }
            }

            @NonNull
            @Override
            public AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AlbumHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull AlbumHolder holder, int position) {
                // Reads the fragment's albums list by position; only the first album gets a 12dp
                // start margin, lining it up with the screen edge.
                Album album = albums.get(position);
                ((ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams())
                        .setMarginStart(position == 0 ? SVApp.dp(12) : 0);
                holder.cover.setImageURI(album.thumbUrl);
                holder.title.setText(album.title);
                // Album size goes into the photos count string.
                holder.subtitle.setText(getString(R.string.photos_count, String.valueOf(album.size)));
                // Tapping an album opens its view with the album's id, title, description and
                // upload flag.
                holder.itemView.setOnClickListener(v -> navigate(AlbumViewFragment.create(ownerId,
                        album.id, album.title, album.description, album.canUpload)));
            }

            @Override
            public int getItemCount() {
                return albums.size();
            }
        }

        AlbumsHolder(@NonNull ViewGroup parent) {
            // The nested list is created in code and scrolls horizontally through its own adapter.
            super(new RecyclerView(parent.getContext()));
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            recycler.setLayoutManager(llm);
            recycler.setAdapter(new AlbumsAdapter());
        }
    }

    /**
     * Stores the owner id in the arguments; 0 means the current account, as resolved in onCreate.
     */
    public static PhotosFragment create(int ownerId) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_OWNER, ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ownerId = args.getInt(EXTRA_OWNER);
        }
        // A missing or zero owner id falls back to the signed-in account's id.
        if (ownerId == 0) {
            ownerId = AccountsManager.getCurrentId();
        }
    }

    @Override
    protected void onReload() {
        // Resetting offset to 0 makes the next response replace both lists rather than append to
        // them.
        super.onReload();
        offset = 0;
        canLoadMore = true;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Unknown types fall through to a photo cell.
                switch (viewType) {
                    case TYPE_TITLE:
                        return new TitleHolder(parent);
                    case TYPE_ALBUMS:
                        return new AlbumsHolder(parent);
                    case TYPE_PHOTO:
                    default:
                        return new PhotoHolder(parent);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                         final int position) {
                switch (getItemViewType(position)) {
                    case TYPE_TITLE: {
                        TitleHolder titleHolder = (TitleHolder) holder;
                        // Position 0 is the albums header with show-all and no divider; position 2
                        // is the all-photos header with divider and a 12dp bottom margin.
                        titleHolder.title.setText(position == 0 ? R.string.albums : R.string.all_photos);
                        titleHolder.padder.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                        titleHolder.showAll.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                        ((ViewGroup.MarginLayoutParams) titleHolder.itemView.getLayoutParams())
                                .bottomMargin = position == 0 ? 0 : SVApp.dp(12);
                        break;
                    }
                    case TYPE_ALBUMS: {
                        ((AlbumsHolder) holder).recycler.getAdapter().notifyDataSetChanged();
                        break;
                    }
                    case TYPE_PHOTO: {
                        PhotoHolder photoHolder = (PhotoHolder) holder;
                        ViewGroup.LayoutParams lp = photoHolder.drawee.getLayoutParams();
                        // A drawee created in code may have no layout params yet, so square params
                        // are created before sizing.
                        if (lp == null) photoHolder.drawee.setLayoutParams(lp = new RecyclerView.LayoutParams(0, 0));
                        // Cell side is a third of the grid width: a 1080 px recycler gives 360 px
                        // cells, and the photo variant nearest that width is loaded.
                        lp.width = lp.height = recycler.getMeasuredWidth() / SPAN_COUNT;
                        int padding = SVApp.dp(1);
                        photoHolder.drawee.setPadding(padding, padding, padding, padding);
                        // The first three positions are headers and the album row, so position 3
                        // shows photo 0.
                        Photo photo = photos.get(position - 3);
                        photoHolder.drawee.setImageURI(photo.getVariantByNearWidth(lp.width).url);

                        // Opens the image viewer over the whole photo list, starting at the tapped
                        // photo.
                        photoHolder.drawee.setOnClickListener(v -> ViewUtils.showImageViewer(getActivity(), photos, position - 3));
                        break;
                    }
                }
            }

            @Override
            public int getItemCount() {
                // albums title and albums row, plus the all photos title when there are photos
                return (photos.isEmpty() ? 0 : photos.size() + 1) + 2;
            }

            @Override
            public int getItemViewType(int position) {
                if (position == 0) {
                    return TYPE_TITLE;
                } else if (position == 1) {
                    return TYPE_ALBUMS;
                } else if (position == 2) {
                    return TYPE_TITLE;
                } else {
                    return TYPE_PHOTO;
                }
            }
        };
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid manager from createLayoutManager is a LinearLayoutManager subclass, so this
        // cast holds.
        final LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (isLoading()) return;
                // With 50 photos the next page is requested once adapter position 47 is visible,
                // which is photo index 44; an empty list never triggers this.
                if (canLoadMore && !photos.isEmpty()
                        && llm.findLastVisibleItemPosition() >= photos.size() - 3) {
                    onLoad();
                }
            }
        });
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Titles and the album row span all three columns; each photo takes one.
        GridLayoutManager gm = new GridLayoutManager(getActivity(), SPAN_COUNT);
        gm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getAdapter().getItemViewType(position);
                return type == TYPE_TITLE || type == TYPE_ALBUMS ? SPAN_COUNT : 1;
            }
        });
        return gm;
    }

    @Override
    public boolean scrollToTop() {
        // Always scrolls and reports handled, even when already at the top.
        recycler.smoothScrollToPosition(0);
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.photos;
    }

    @Override
    protected int getSpanCountBottom() {
        return SPAN_COUNT;
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    protected void onLoad() {
        // Marks loading before the request, so the scroll listener stays quiet until onLoaded or
        // onError.
        setLoading(true);
        // The last argument is true only for the first page.
        new PhotosGetExtended(ownerId, LOAD_COUNT, offset, offset == 0)
                .exec(new ApiCallback<PhotosGetExtended.Result>() {
            @Override
            public void onSuccess(PhotosGetExtended.Result res) {
                getHandler().post(() -> {
                // List updates run on the handler, so the adapter never sees the lists change off
                // its thread.
                if (offset == 0) {
                    photos.clear();
                    albums.clear();
                }
                photos.addAll(res.photos);
                albums.addAll(res.albums);
                // With a total of 120, pages at offsets 0, 50 and 100 bring 50, 100 and 120
                // photos, and the third stops paging.
                if (photos.size() == res.photos.getTotalCount())
                    canLoadMore = false;
                onLoaded();
                // offset advances only on success, so after a failure the same page is requested
                // again.
                offset += LOAD_COUNT;
                });
            }

            @Override
            public void onFailed(Exception ex) {
                // Failures are printed and reported through onError on the handler, leaving offset
                // and canLoadMore unchanged.
                ex.printStackTrace();
                getHandler().post(PhotosFragment.this::onError);
            }
        });
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
