/*
 * Shows a two-column grid of albums for the owner id given to newInstance, loading them 100 at a
 * time through GetAlbumsRequest. onCreate reads the owner id from the arguments.
 * getHorizontalSpacing() (2) sets the column count in createLayoutManager and the cell width in
 * the adapter. A scroll listener calls loadData for further pages. onBeforeReload resets offset
 * and hasMore so the next result replaces the list, and each successful page advances offset and
 * clears hasMore once the list reaches the server total.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class AlbumGridFragment extends RecyclerListFragment {
    /**
     * Index of the first album to request next; 0 means the next result replaces the list, and
     * every successful page adds 100.
     */
    private int offset;
    /**
     * Defaults to false, so the scroll listener requests nothing until onBeforeReload sets it to
     * true.
     */
    private boolean hasMore;
    private PagedList<AlbumItem> albums = new PagedList<>();
    private int ownerId;

    public static AlbumGridFragment newInstance(int ownerId) {
        AlbumGridFragment fragment = new AlbumGridFragment();
        Bundle args = new Bundle();
        args.putInt("owner_id", ownerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getVerticalSpacing() {
        // Reuses the column count (2), so vertical spacing matches horizontal spacing; the scroll
        // listener also reads this value as its lookahead margin.
        return getHorizontalSpacing();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            ownerId = bundle.getInt("owner_id");
        } else {
            // Without arguments ownerId would silently stay 0, so creation fails instead;
            // newInstance always supplies the arguments.
            throw new RuntimeException("Arguments is null!");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast needs a LinearLayoutManager; the GridLayoutManager built in createLayoutManager
        // is one.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Uses getVerticalSpacing() as the margin, so the next page loads when
                // layoutManager.findLastVisibleItemPosition() reaches two below the album count.
                if (!isLoading() && hasMore && !albums.isEmpty() && layoutManager.findLastVisibleItemPosition() >= albums.size() - getVerticalSpacing()) {
                    loadData();
                }
            }
        });
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The column count comes from getHorizontalSpacing, so changing that value also changes
        // the cell width set in onBindViewHolder.
        return new GridLayoutManager(getActivity(), getHorizontalSpacing());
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
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            private void openAlbum(AlbumItem item, View v) {
                openFragment(AlbumPhotosFragment.newInstance(ownerId, item.id, item.title));
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Cells reuse the album holder of ColumnAlbumListFragment, which supplies the
                // title, cover and count views bound below.
                return new ColumnAlbumListFragment.AlbumHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                AlbumItem item = albums.get(position);
                ColumnAlbumListFragment.AlbumHolder albumHolder = (ColumnAlbumListFragment.AlbumHolder) holder;
                albumHolder.titleView.setText(item.title);
                if (item.image != null) albumHolder.coverView.setImageURI(item.image.getWidest().url);
                else albumHolder.coverView.setImageResource(R.drawable.placeholder_photo);
                // The count line formats videoCount with the videos_count string.
                albumHolder.countView.setText(getString(R.string.videos_count, String.valueOf(item.videoCount)));
                // Each cell gets an equal share of the list width: a 720-pixel-wide list with 2
                // columns gives 360-pixel cells.
                albumHolder.itemView.getLayoutParams().width = recyclerView.getMeasuredWidth() / getHorizontalSpacing();
                albumHolder.itemView.setOnClickListener(v -> openAlbum(item, v));
            }

            @Override
            public int getItemCount() {
                return albums.size();
            }
        };
    }

    @Override
    protected void onBeforeReload() {
        // With offset back at 0, the next handleResult clears the old albums before adding the new
        // page.
        offset = 0;
        hasMore = true;
    }

    @Override
    protected void loadData() {
        setLoading(true);

        // Requests 100 albums from offset; handleResult adds the same 100 to offset, so the two
        // numbers must stay equal.
        new GetAlbumsRequest(ownerId, offset, 100)
                .exec(new ApiCallback<PagedList<AlbumItem>>() {
                    @Override
                    public void onSuccess(PagedList<AlbumItem> result) {
                        handleResult(result);
                    }

                    public void handleResult(PagedList<AlbumItem> result) {
                        // Clearing on success keeps the old list visible until the new page
                        // arrives.
                        if (offset == 0) albums.clear();
                        albums.addAll(result);
                        postShowContent();
                        // Paging stops when the local count equals the server total: with a total
                        // of 150, sizes 100 and then 150 give false only after the second page.
                        if (albums.size() == result.getTotalCount()) {
                            hasMore = false;
                        }
                        offset += 100;
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        exception.printStackTrace();
                        // On failure offset and the list stay unchanged, so a later load requests
                        // the same page again.
                        postShowError();
                    }
                });
    }

    @Override
    protected int getHorizontalSpacing() {
        return 2;
    }
}
