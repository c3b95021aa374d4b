/*
 * Shows a video owner's albums in a two-column grid and opens a VideoAlbumViewFragment for the
 * album that is tapped. The owner id comes from the argument bundle built by create(). onLoad()
 * fetches 100 albums at a time at the current offset, and the scroll listener asks for the next
 * page near the end of the grid. onReload() resets the offset and the more-pages flag, and the
 * load callback uses them to replace the list or append to it and to stop paging.
 */
package ru.quavorio.sovalite.fragments.video;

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
import ru.quavorio.sovalite.core.api.video.VideoAlbum;
import ru.quavorio.sovalite.core.api.video.VideoGetAlbums;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.photos.AlbumsListFragment;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class VideoAlbumsListFragment extends RecyclerLoaderFragment {
    private static final String EXTRA_OWNER = "owner_id";
    private int ownerId;
    private int offset;
    /**
     * Starts as false, so the scroll listener requests nothing until onReload() has set it to
     * true.
     */
    private boolean canLoadMore;
    private VKArrayList<VideoAlbum> albums = new VKArrayList<>();

    public static VideoAlbumsListFragment create(int owner) {
        VideoAlbumsListFragment fragment = new VideoAlbumsListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_OWNER, owner);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getSpanCountBottom() {
        return getSpanCount();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null)
            throw new RuntimeException("Arguments is null!");
        ownerId = args.getInt(EXTRA_OWNER);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GridLayoutManager, returned by createLayoutManager(), is a subclass of
        // LinearLayoutManager, so this cast holds.
        final LinearLayoutManager llm = ((LinearLayoutManager) getLayoutManager());
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // With 100 albums and a span count of 2, the next page is requested once position
                // 98 or later is visible.
                if (!isLoading() && canLoadMore && !albums.isEmpty()
                        && llm.findLastVisibleItemPosition() >= albums.size() - getSpanCountBottom()) {
                    onLoad();
                }
            }
        });
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), getSpanCount());
    }

    @Override
    protected int getSpanCount() {
        return 2;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<AlbumsListFragment.AlbumHolder>() {

            @NonNull
            @Override
            public AlbumsListFragment.AlbumHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AlbumsListFragment.AlbumHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull AlbumsListFragment.AlbumHolder holder, int position) {
                VideoAlbum album = albums.get(position);
                holder.title.setText(album.title);
                // Uses the largest-width image variant when the album has a cover, and the video
                // placeholder drawable otherwise.
                if (album.image != null)
                    holder.cover.setImageURI(album.image.getMaxVariantByWidth().url);
                else
                    holder.cover.setImageResource(R.drawable.video_placeholder);
                holder.subtitle.setText(getString(R.string.video_count, String.valueOf(album.count)));
                // Each cell takes an equal share of the recycler's measured width; for example,
                // 1080 px across 2 columns gives 540 px per cell.
                holder.itemView.getLayoutParams().width = recycler.getMeasuredWidth()/getSpanCount();
                // Passes this album's id and title, with the same owner id, to the album view; its
                // title becomes that screen's title.
                holder.itemView.setOnClickListener((li) ->
                        navigate(VideoAlbumViewFragment.create(ownerId, album.id, album.title)));
            }

            @Override
            public int getItemCount() {
                return albums.size();
            }
        };
    }

    @Override
    protected void onReload() {
        // The next successful load sees offset 0 and clears the list, and paging is allowed again.
        offset = 0;
        canLoadMore = true;
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        // Requests 100 albums starting at the current offset; the same 100 is added to the offset
        // after each successful page.
        new VideoGetAlbums(ownerId, offset, 100).exec(new ApiCallback<VKArrayList<VideoAlbum>>() {
            @Override
            public void onSuccess(VKArrayList<VideoAlbum> result) {
                // Offset 0 means a first load or a refresh, so the old albums are removed before
                // the new page is added.
                if (offset == 0) {
                    albums.clear();
                }
                albums.addAll(result);
                dispatchOnLoaded();
                // Paging stops only when the list size exactly equals the server's total, for
                // example after 100 + 40 albums when the total is 140.
                if (albums.size() == result.getTotalCount())
                    canLoadMore = false;
                offset += 100;
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                dispatchOnError();
            }
        });
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.albums;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }
}
