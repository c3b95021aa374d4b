/*
 * Lists the videos of one album, 50 per request through GetVideosRequest, under a header row that
 * shows the album's total video count. newInstance packs owner id, album id and title into the
 * arguments, onCreate reads them back, and getTitle shows the title. The adapter puts the header
 * at position 0 and videos from position 1 on, so every lookup into videos subtracts 1. loadData
 * runs for the regular load and from the scroll listener, and each result is applied through
 * getMainHandler(), which keeps totalCount, hasMore and offset in step with the list.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class AlbumPhotosFragment extends RecyclerListFragment {
    /**
     * offset is the index of the next video to request; 0 makes the next result replace the list.
     */
    private int ownerId, albumId, offset;
    private String albumTitle;
    private boolean hasMore = true;
    private PagedList<Video> videos = new PagedList<>();
    /**
     * Server-reported total, shown in the header row and compared with the list size to decide
     * hasMore.
     */
    private int totalCount = 0;

    @Override
    public CharSequence getTitle() {
        // Title comes from the "title" argument read in onCreate.
        return getAlbumTitle();
    }

    public static AlbumPhotosFragment newInstance(int ownerId, int albumId, String title) {
        AlbumPhotosFragment result = new AlbumPhotosFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("owner_id", ownerId);
        bundle.putInt("album_id", albumId);
        bundle.putString("title", title);
        result.setArguments(bundle);

        return result;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    protected void onBeforeReload() {
        super.onBeforeReload();
        // Resetting offset to 0 makes the next handleResult clear the old videos before adding the
        // new page.
        offset = 0;
        hasMore = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            ownerId = bundle.getInt("owner_id");
            albumId = bundle.getInt("album_id");
            albumTitle = bundle.getString("title");
        } else {
            // Without arguments the ids would stay 0, so creation fails instead.
            throw new RuntimeException("Arguments is null!");
        }
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View type 0 is a video row, anything else the header. The click listener is
                // attached once and reads the holder's current position when tapped, so it stays
                // correct after rebinding.
                if (viewType == 0) {
                    VideosFragment.VideoHolder holder = new VideosFragment.VideoHolder(parent);
                    holder.itemView.setOnClickListener(v -> openVideoAt(holder, parent, v));
                    return holder;
                } else return new FooterHolder(parent);
            }

            private void openVideoAt(VideosFragment.VideoHolder holder, ViewGroup parent, View v) {
                // Subtracting 1 maps the adapter position back to a videos index, because the
                // count row occupies position 0.
                videos.get(holder.getAdapterPosition() - 1).openVideo(parent.getContext());
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                int type = getItemViewType(position);
                switch (type) {
                    case 0: {
                        VideosFragment.VideoHolder viewHolder = (VideosFragment.VideoHolder) holder;
                        // Position 1 maps to videos index 0.
                        Video item = videos.get(position - 1);
                        viewHolder.title.setText(item.title);
                        // requireNonNull throws if the fragment is detached while binding.
                        viewHolder.date.setText(TimeFormatUtils.formatRelativeTime(Objects.requireNonNull(getActivity()), item.date));
                        viewHolder.viewCount.setText(getResources().getString(R.string.video_views, TextUtils2.formatCount(item.views)));
                        viewHolder.cover.setImageURI(item.getPreviewUrl());
                        viewHolder.duration.setText(TextUtils2.formatDuration(item.duration));
                        break;
                    }
                    case 1: {
                        FooterHolder footerHolder = (FooterHolder) holder;
                        // Only position 0 has view type 1, so the header text is set there.
                        if (position == 0) footerHolder.footerText.setText(getString(R.string.videos_count, String.valueOf(totalCount)));
                        break;
                    }
                }
            }

            @Override
            public int getItemCount() {
                // One extra row for the header, so an empty list still shows one row with
                // totalCount (0 until a result arrives).
                return videos.size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 1 : 0;
            }
        };
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes the layout manager in use is a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Requires a non-empty list, so the first page comes only from the regular load.
                // Later pages load once layoutManager.findLastVisibleItemPosition() reaches three below the list size.
                if (!isLoading() && hasMore && !videos.isEmpty() && layoutManager.findLastVisibleItemPosition() >= videos.size() - 3) {
                    loadData();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        setLoading(true);

        // Requests 50 videos from offset; handleResult adds the same 50 to offset.
        new GetVideosRequest(ownerId, albumId, 50, offset)
                .exec(new ApiCallback<GetVideosRequest.VideosResult>() {
                    @Override
                    public void onSuccess(GetVideosRequest.VideosResult result) {
                        // The result is applied through getMainHandler(), so list and paging state
                        // change there instead of in the callback.
                        getMainHandler().post(() -> handleResult(result));
                    }

                    public void handleResult(GetVideosRequest.VideosResult result) {
                        if (offset == 0) videos.clear();
                        // totalCount is refreshed on every page, so the header follows the latest
                        // server total.
                        totalCount = result.videos.getTotalCount();
                        videos.addAll(result.videos);
                        // Compares with the accumulated list: with a total of 120, pages of 50, 50
                        // and 20 give sizes 50, 100 and 120, and only the last sets hasMore to
                        // false.
                        hasMore = totalCount != videos.size();
                        getMainHandler().post(AlbumPhotosFragment.this::showContent);
                        // Advances by the page size requested above, after the list has been
                        // updated.
                        offset += 50;
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        exception.printStackTrace();
                        // On failure the list, offset and hasMore are left as they were, so a
                        // later load retries the same page.
                        getMainHandler().post(AlbumPhotosFragment.this::showError);
                    }
                });
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        TextView footerText;

        FooterHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_video_list_footer, parent, false));

            // The footer layout's root view is the TextView itself, so itemView is cast directly.
            this.footerText = (TextView) itemView;
        }
    }
}
