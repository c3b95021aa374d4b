/*
 * Shows an owner's video albums and videos in one list: an albums header, a horizontal album
 * strip, a videos header, then one row per video. loadData fetches videos and albums together
 * through VideosAndAlbumsRequest, in pages of 50. It posts each result to the main handler and
 * appends it to the shared videos and albums lists. Both the outer adapter and the nested album
 * adapter read those lists. onBeforeReload returns offset to 0, so the next page replaces both
 * lists. The scroll listener requests further pages until the reported total is reached.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Objects;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class VideosFragment extends RecyclerListFragment implements BackPressHandler {
    /**
     * Owner whose videos are shown; onCreate falls back to the current account when no argument or
     * an argument of 0 is given.
     */
    private int ownerId;
    /**
     * Offset of the next page; it grows by 50 after each successful result and onBeforeReload
     * resets it to 0.
     */
    private int offset;
    /**
     * Set to false once the loaded videos reach the reported total; it gates the scroll listener.
     */
    private boolean hasMore = true;

    /**
     * Written by loadData and read by the outer adapter at position - 3 and by the album strip
     * adapter.
     */
    private ItemList<Video> videos = new ItemList<>();
    private ItemList<AlbumItem> albums = new ItemList<>();

    public static VideosFragment newInstance(int owner) {
        VideosFragment fragment = new VideosFragment();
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
        // Resetting both makes the next loadData fetch the first page and replace the lists
        // instead of appending.
        offset = 0;
        hasMore = true;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder;
                switch (viewType) {
                    case 0:
                        return new HeaderHolder(parent);
                    case 1:
                        return new AlbumsHolder(parent);
                    default:
                        // The click listener is attached once per holder. It reads the holder's
                        // adapter position at click time, so it stays correct after the holder is
                        // rebound to another row.
                        holder = new VideoHolder(parent);
                        holder.itemView.setOnClickListener(v -> openVideo((VideoHolder) holder, parent, v));
                        return holder;
                }
            }

            private void openVideo(VideoHolder holder, ViewGroup parent, View v) {
                // Subtracting the three leading rows gives the video index, so adapter position 3
                // opens videos[0].
                videos.get(holder.getAdapterPosition() - 3).openVideo(parent.getContext());
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                int type = getItemViewType(position);
                switch (type) {
                    case 0: {
                        // Both header rows share this holder, so every bind sets title, visibility
                        // and margin for either position. Position 0 is the albums header with its
                        // action button. Position 2 is the videos header, with its content shown
                        // and a 12dp bottom margin.
                        HeaderHolder headerHolder = (HeaderHolder) holder;
                        headerHolder.title.setText(position == 0 ? R.string.albums : R.string.videos_header);
                        headerHolder.contentView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                        headerHolder.actionButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                        ((ViewGroup.MarginLayoutParams) headerHolder.itemView.getLayoutParams())
                                .bottomMargin = position == 0 ? 0 : SVApp.dpToPx(12f);
                        break;
                    }
                    case 1:
                        ((AlbumsHolder) holder).albumList.getAdapter().notifyDataSetChanged();
                        break;
                    case 2: {
                        VideoHolder videoHolder = (VideoHolder) holder;
                        // Video rows start after the two headers and the strip.
                        Video video = videos.get(position - 3);
                        videoHolder.title.setText(video.title);
                        videoHolder.date.setText(
                                TimeFormatUtils.formatRelativeTime(Objects.requireNonNull(getActivity()), video.date));
                        videoHolder.viewCount.setText(getResources().getString(
                                R.string.video_views, TextUtils2.formatCount(video.views)));
                        videoHolder.cover.setImageURI(video.getPreviewUrl());
                        videoHolder.duration.setText(TextUtils2.formatDuration(video.duration));
                        break;
                    }
                }
            }

            @Override
            public int getItemCount() {
                // The videos header is added only when there is at least one video: no videos give
                // 2 rows, and 50 videos give 2 + 51 = 53.
                return 2 + (videos.isEmpty() ? 0 : videos.size() + 1);
            }

            // Positions 0 and 2 are headers, 1 is the album strip, the rest are videos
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages only when no load is running, more remains and videos exist. With 50
                // videos loaded, the request fires once adapter position 47 or later is visible.
                if (!isLoading() && hasMore && !videos.isEmpty() &&
                        layoutManager.findLastVisibleItemPosition() >= videos.size() - 3)
                    loadData();
            }
        });

    }

    @Override
    public int getTitleRes() {
        return R.string.videos;
    }

    @Override
    public boolean isSwipeRefreshEnabled() {
        return true;
    }

    @Override
    public boolean handleBackPress() {
        // Every back press is consumed by scrolling to the top.
        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    @Override
    protected void loadData() {
        // Marked as loading before the request, so scrolling cannot start a parallel one.
        setLoading(true);
        // Requests 50 items at the current offset; the last argument is true only on the first
        // page.
        new VideosAndAlbumsRequest(ownerId, 50, offset, offset == 0).exec(new ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                getMainHandler().post(() -> onResult((VideosAndAlbumsRequest.VideosAndAlbumsResult) obj));
            }

            public void onResult(VideosAndAlbumsRequest.VideosAndAlbumsResult result) {
                // The first page replaces both lists; later pages append.
                if (offset == 0) {
                    videos.clear();
                    albums.clear();
                }
                videos.addAll(result.videos);
                albums.addAll(result.albums);
                // Paging stops when the accumulated count equals the reported total, so a total of
                // 120 ends after pages of 50, 50 and 20.
                if (videos.size() == result.videos.getTotalCount()) {
                    hasMore = false;
                }
                // The result is handled on the main handler, so the lists change on the UI thread.
                showContent();
                // The offset advances only on success, so after a failure the same offset is
                // requested again.
                offset += 50;
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                // A failure leaves the lists and offset untouched and shows the error on the main
                // thread.
                getMainHandler().post(VideosFragment.this::showError);
            }
        });
    }

    @Override
    protected boolean shouldShowLoading() {
        return false;
    }

    /**
     * Serves both header rows; onBindViewHolder sets which parts are visible for each position.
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
            // Opens AlbumGridFragment for the same owner, wrapped in a ContainerFragment.
            openFragment(ContainerFragment.wrap(AlbumGridFragment.newInstance(ownerId)));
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

        class AlbumsAdapter extends RecyclerView.Adapter<AlbumsAdapter.AlbumHolder> {
            @Override
            public AlbumHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                return new AlbumHolder(viewGroup);
            }

            @Override
            public void onBindViewHolder(AlbumHolder albumHolder, int i) {
                // Only the first album gets a 12dp start margin, and every other album resets it
                // to 0, since holders are recycled.
                AlbumItem album = albums.get(i);
                ((ViewGroup.MarginLayoutParams) albumHolder.itemView.getLayoutParams())
                        .setMarginStart(i == 0 ? SVApp.dpToPx(12f) : 0);
                // Albums without an image show the placeholder drawable; otherwise the URL of the
                // image's widest variant is loaded.
                if (album.image != null) {
                    albumHolder.cover.setImageURI(album.image.getWidest().url);
                } else {
                    albumHolder.cover.setImageResource(R.drawable.video_placeholder);
                }
                albumHolder.title.setText(album.title);
                albumHolder.count.setText(getString(R.string.album_video_count, String.valueOf(album.videoCount)));
                // The listener captures this album, so a click opens the album that was bound to
                // the holder.
                albumHolder.itemView.setOnClickListener(v -> openAlbum(album, v));
            }

            private void openAlbum(AlbumItem album, View v) {
                openFragment(AlbumPhotosFragment.newInstance(ownerId, album.id, album.title));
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
     * An inflated video row. Its fields are filled on each bind, while its click listener is set
     * once in onCreateViewHolder.
     */
    public static class VideoHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView viewCount;
        public TextView date;
        public TextView duration;
        public SimpleDraweeView cover;

        public VideoHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video3, parent, false));
            title = itemView.findViewById(R.id.video_title);
            viewCount = itemView.findViewById(R.id.views);
            date = itemView.findViewById(R.id.date);
            duration = itemView.findViewById(R.id.duration);
            cover = itemView.findViewById(R.id.video_cover);
        }
    }
}
