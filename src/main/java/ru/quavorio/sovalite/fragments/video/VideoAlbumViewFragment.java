/*
 * Shows the videos of one album as a scrolling list with a header row at the top giving the
 * album's total video count, and fetches further pages as the user scrolls. The owner id, album id
 * and title come from the argument bundle built by create() and read in onCreate(), and the title
 * is what getTitle() returns. onLoad() requests a page of LOAD_COUNT videos at the current offset
 * and hands the result to the fragment's handler. There it is appended to the shared list, the
 * total and the more-pages flag are updated, and the offset advances. The scroll listener and
 * onReload() use that same offset and flag to decide when to fetch again.
 */
package ru.quavorio.sovalite.fragments.video;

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
import ru.quavorio.sovalite.attachments.Video;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.video.VideoGet;
import ru.quavorio.sovalite.fragments.base.RecyclerLoaderFragment;
import ru.quavorio.sovalite.fragments.general.VideosFragment;
import ru.quavorio.sovalite.utils.general.TextUtils;
import ru.quavorio.sovalite.utils.general.TimeUtils;
import ru.quavorio.sovalite.utils.generic.VKArrayList;

public class VideoAlbumViewFragment extends RecyclerLoaderFragment {
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_TITLE = 1;
    private static final int LOAD_COUNT = 50;
    private static final String EXTRA_OWNER = "owner_id";
    private static final String EXTRA_ALBUM = "album_id";
    private static final String EXTRA_ALBUM_TITLE = "title";
    private int ownerId, albumId;
    /**
     * Number of videos already requested from the server; each successful page adds LOAD_COUNT,
     * and onReload() sets it back to 0.
     */
    private int offset;
    private String title;
    /**
     * Set to false once the list holds as many videos as the server's total, which stops the
     * scroll listener from requesting more.
     */
    private boolean canLoadMore = true;
    /**
     * Server-reported number of videos in the album, shown in the header row; it stays 0 until the
     * first page arrives.
     */
    private int totalCount = 0;

    private VKArrayList<Video> videos = new VKArrayList<>();

    /**
     * Puts all three values into the argument bundle, because onCreate() reads them from there and
     * throws if the bundle is missing.
     */
    public static VideoAlbumViewFragment create(int owner, int album, String title) {
        VideoAlbumViewFragment fragment = new VideoAlbumViewFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_OWNER, owner);
        args.putInt(EXTRA_ALBUM, album);
        args.putString(EXTRA_ALBUM_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    protected void onReload() {
        super.onReload();
        // A zero offset makes the next successful page clear the list instead of appending to it,
        // so a refresh replaces the old items.
        offset = 0;
        canLoadMore = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null)
            throw new RuntimeException("Arguments is null!");
        ownerId = args.getInt(EXTRA_OWNER);
        albumId = args.getInt(EXTRA_ALBUM);
        title = args.getString(EXTRA_ALBUM_TITLE);
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                if (viewType == TYPE_VIDEO) {
                    VideosFragment.VideoHolder holder = new VideosFragment.VideoHolder(parent);
                    // Adapter position 0 is the header row, so a video row at position p shows
                    // videos.get(p - 1); the position is read at click time so it matches the
                    // row's current place.
                    holder.itemView.setOnClickListener(v -> videos.get(holder.getAdapterPosition() - 1).openPlayer(parent.getContext()));
                    return holder;
                } else {
                    return new TitleHolder(parent);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                switch (getItemViewType(position)) {
                    case TYPE_TITLE:
                        TitleHolder titleHolder = (TitleHolder) holder;
                        // Only position 0 ever has TYPE_TITLE, so this check always holds for a
                        // header row.
                        if (position == 0)
                            titleHolder.title.setText(getString(R.string.video_count, String.valueOf(totalCount)));
                        break;
                    case TYPE_VIDEO:
                        VideosFragment.VideoHolder videoHolder = (VideosFragment.VideoHolder) holder;
                        Video video = videos.get(position - 1);
                        videoHolder.title.setText(video.title);
                        // Throws if the fragment is no longer attached to an activity when a row
                        // is bound.
                        videoHolder.date.setText(TimeUtils.getDateFormattedRelative(Objects.requireNonNull(getActivity()), video.date));
                        videoHolder.views.setText(getResources().getString(R.string.video_views, TextUtils.truncateNumber(video.views)));
                        videoHolder.cover.setImageURI(video.getThumbURL());
                        videoHolder.duration.setText(TextUtils.formatDuration(video.duration));
                        break;
                }
            }

            @Override
            public int getItemCount() {
                // One row per video plus the header row.
                return videos.size() + 1;
            }

            @Override
            public int getItemViewType(int position) {
                if (position == 0) return TYPE_TITLE;
                return TYPE_VIDEO;
            }
        };
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LinearLayoutManager llm = ((LinearLayoutManager) getLayoutManager());
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The last item's adapter position equals videos.size() because of the header, so
                // the next page is requested once the row three above the end is visible. For
                // example, with 50 videos, loading starts when position 47 (video index 46) comes
                // into view.
                if (!isLoading() && canLoadMore && !videos.isEmpty()
                        && llm.findLastVisibleItemPosition() >= videos.size() - 3) {
                    onLoad();
                }
            }
        });
    }

    @Override
    protected void onLoad() {
        setLoading(true);
        new VideoGet(ownerId, albumId, LOAD_COUNT, offset).exec(new ApiCallback<VideoGet.Result>() {
            @Override
            public void onSuccess(VideoGet.Result result) {
                // The list is not changed inside the API callback; the result is posted to the
                // fragment's handler and applied there.
                getHandler().post(() -> onPage(result));
            }

            private void onPage(VideoGet.Result result) {
                // Offset 0 means a first load or a reload, so earlier items are dropped before the
                // new page is added.
                if (offset == 0) {
                    videos.clear();
                }
                totalCount = result.videos.getTotalCount();
                videos.addAll(result.videos);
                // With a total of 120, the list reaches 50, 100 and then 120 items, and only the
                // third page sets this to false.
                canLoadMore = totalCount != videos.size();
                getHandler().post(VideoAlbumViewFragment.this::onLoaded);
                // The next request starts after the items already asked for: offsets 0, 50, 100
                // and so on.
                offset += LOAD_COUNT;
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                getHandler().post(VideoAlbumViewFragment.this::onError);
            }
        });
    }

    @Override
    protected boolean hideWhenLoading() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    private class TitleHolder extends RecyclerView.ViewHolder {
        TextView title;
        TitleHolder(@NonNull ViewGroup parent) {
            // The root view of R.layout.album_title is cast straight to TextView, so that layout's
            // root must be a TextView.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_title, parent, false));
            title = (TextView) itemView;
        }
    }
}
