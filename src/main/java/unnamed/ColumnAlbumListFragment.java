/*
 * Shows a photo owner's albums as a two-column grid of cover, title and photo count, and opens an
 * album's photo screen on tap. The owner id arrives through fragment arguments built by
 * newInstance and is read in onCreate. loadData fetches every album in one request with no paging.
 * It replaces the whole list from the callback, then posts showContent or showError to the main
 * handler. The adapter reads that list for its count and rows. The constant 2 from
 * getHorizontalSpacing sets the column count, the item width divisor and the vertical spacing.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class ColumnAlbumListFragment extends RecyclerListFragment {
    /**
     * Replaced as a whole on each successful load rather than appended to, so a refresh leaves no
     * stale albums.
     */
    private PagedList<Album> items = new PagedList<>();
    private int ownerId;

    /**
     * Builds the fragment with its owner id under "owner_id"; onCreate throws when arguments are
     * missing, so the fragment needs them before it is created.
     */
    public static ColumnAlbumListFragment newInstance(int ownerId) {
        ColumnAlbumListFragment f = new ColumnAlbumListFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getTitleRes() {
        return R.string.albums;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    protected int getVerticalSpacing() {
        // Reuses the horizontal value so rows and columns get the same gap.
        return getHorizontalSpacing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            throw new RuntimeException("Arguments is null!");
        }
        ownerId = args.getInt("owner_id");
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The span count comes from getHorizontalSpacing, so the grid has 2 columns.
        return new GridLayoutManager(getActivity(), getHorizontalSpacing());
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        RecyclerView.Adapter<AlbumHolder> adapter = new RecyclerView.Adapter<AlbumHolder>() {
            @Override
            public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new AlbumHolder(parent);
            }

            @Override
            public void onBindViewHolder(AlbumHolder holder, int position) {
                Album album = items.get(position);
                holder.titleView.setText(album.title);
                holder.coverView.setImageURI(album.coverUrl);
                holder.countView.setText(getString(R.string.album_x_photos, String.valueOf(album.size)));
                // Each cell takes an equal share of the list's measured width: a 1080 px wide list
                // gives 1080 / 2 = 540 px per album.
                holder.itemView.getLayoutParams().width = recyclerView.getMeasuredWidth() / getHorizontalSpacing();
                holder.itemView.setOnClickListener(v -> openAlbum(album, v));
            }

            private void openAlbum(Album album, View view) {
                // Passes this fragment's owner id together with the tapped album's id, title and
                // description fields to the album screen.
                navigateTo(PhotoAlbumFragment.newInstance(ownerId, album.id, album.title, album.description, album.hasDescription));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        return adapter;
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    protected void loadData() {
        new GetPhotoAlbumsRequest(ownerId).exec(new ApiCallback<PagedList<Album>>() {
            @Override
            public void onSuccess(PagedList<Album> result) {
                onItemsLoaded(result);
            }

            public void onItemsLoaded(PagedList<Album> result) {
                // The list is assigned in the callback, and only the screen update is posted to
                // the main handler.
                items = result;
                getMainHandler().post(ColumnAlbumListFragment.this::showContent);
            }

            @Override
            public void onFailed(Exception e) {
                // The failure is only printed and the error screen posted; items keeps whatever it
                // held before.
                e.printStackTrace();
                getMainHandler().post(ColumnAlbumListFragment.this::showError);
            }
        });
    }

    @Override
    protected int getHorizontalSpacing() {
        // Also used as the grid span count and the width divisor, so changing it changes the
        // column count too.
        return 2;
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView countView;
        public SimpleDraweeView coverView;

        public AlbumHolder(ViewGroup parent) {
            // attachToRoot is false because RecyclerView attaches item views itself; parent is
            // passed only so the layout params resolve.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_album, parent, false));
            titleView = itemView.findViewById(R.id.title);
            countView = itemView.findViewById(R.id.count_label);
            coverView = itemView.findViewById(R.id.cover);
        }
    }
}
