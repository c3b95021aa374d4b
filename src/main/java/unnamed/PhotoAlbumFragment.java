/*
 * Shows one photo album as a three-column grid below one or two full-width header rows: an
 * optional description and a photo count. loadData fetches 50 photos at a time from offset into
 * the photos list, and a scroll listener asks for the next batch near the end. onBeforeReload
 * rewinds offset so that the next load replaces the list. The upload button opens an image picker;
 * the chosen image is uploaded into this album and put at the front of the list. The adapter turns
 * adapter positions into photo indexes by subtracting the header rows, and getItemRect does the
 * reverse for the photo viewer.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

public class PhotoAlbumFragment extends RecyclerListFragment {
    /**
     * offset is the server offset of the next batch; it advances by 50 after each successful load
     * and is reset in onBeforeReload.
     */
    private int ownerId, offset, albumId;
    private String title, description;
    private boolean canUpload;
    /**
     * hasMore turns false once the loaded count equals the reported total; hasDescription adds a
     * header row and shifts every photo position by one.
     */
    private boolean hasMore = true, hasDescription = false;
    private int totalCount = 0;
    private AppCompatImageView uploadButton;

    private PagedList<Photo> photos = new PagedList<>();

    @Override
    public CharSequence getTitle() {
        return getTitleText();
    }

    public static PhotoAlbumFragment newInstance(int ownerId, int albumId, String title, String description, boolean canUpload) {
        PhotoAlbumFragment fragment = new PhotoAlbumFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("owner_id", ownerId);
        bundle.putInt("album_id", albumId);
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putBoolean("can_upload", canUpload);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one openImagePicker starts the chooser with.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PhotoAttachment2 photoAttachment = new PhotoAttachment2(data.getData()).setAlbumId(albumId);
            // A positive ownerId is passed to the uploader as 0; a zero or negative one is passed
            // as it is.
            AttachmentUploader.upload(photoAttachment, ownerId > 0 ? 0 : ownerId, getString(R.string.uploading_photo), new AttachmentUploader.UploadCallback<PhotoAttachment>() {
                @Override
                public void onUploaded(PhotoAttachment res) {
                    // The uploaded photo is inserted at the front so it shows before the loaded
                    // ones.
                    photos.add(0, res.photo);
                    getMainHandler().post(this::notifyAdapter);
                }

                // The adapter is only touched while the fragment is attached to an activity.
                private void notifyAdapter() {
                    if (getActivity() != null) {
                        getAdapter().notifyDataSetChanged();
                    }
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
    }

    @Override
    protected void onLeftPanel(LinearLayout layout) {
        super.onLeftPanel(layout);
        uploadButton = new AppCompatImageView(getActivity());
        uploadButton.setImageDrawable(getActivity().getDrawable(R.drawable.ic_add_box_black_24dp));
        uploadButton.setColorFilter(SVApp.resolveColor(R.attr.colorPrimary));
        uploadButton.setOnClickListener(this::openImagePicker);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SVApp.dpToPx(24), SVApp.dpToPx(24));
        params.setMarginEnd(SVApp.dpToPx(12));
        params.gravity = Gravity.CENTER_VERTICAL;
        uploadButton.setId(R.id.nav_back);
        layout.addView(uploadButton, params);
    }

    private void openImagePicker(View button) {
        Intent choosePhoto = new Intent();
        choosePhoto.setType("image/*");
        choosePhoto.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(choosePhoto, getString(R.string.select_picture)), 1);
    }

    public String getTitleText() {
        return title;
    }

    @Override
    protected void onBeforeReload() {
        super.onBeforeReload();
        // offset 0 also makes the next successful loadData clear the list before appending.
        offset = 0;
        hasMore = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are required; without them the fragment fails at creation.
        if (bundle == null) throw new RuntimeException("Arguments is null!");
        ownerId = bundle.getInt("owner_id");
        albumId = bundle.getInt("album_id");
        title = bundle.getString("title");
        description = bundle.getString("description");
        canUpload = bundle.getBoolean("can_upload");
        // A null or empty description gives no description header.
        hasDescription = description != null && !description.isEmpty();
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
    protected int getVerticalSpacing() {
        return 3;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View type 0 is a photo cell; any other type is a header row.
                return viewType == 0 ? new PhotosFragment.PhotoHolder(parent) : new HeaderHolder(parent);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                switch (getItemViewType(position)) {
                    case 0:
                        PhotosFragment.PhotoHolder photoHolder = (PhotosFragment.PhotoHolder) holder;
                        ViewGroup.LayoutParams layoutParams = photoHolder.cover.getLayoutParams();
                        if (layoutParams == null)
                            layoutParams = new RecyclerView.LayoutParams(0, 0);
                        int width = recyclerView.getMeasuredWidth();
                        // Cells are square and a third of the measured list width. Example: a list
                        // 1080 px wide gives 360 x 360 cells, and that width also picks the photo
                        // size through findByWidth.
                        layoutParams.width = layoutParams.height = width / 3;
                        photoHolder.cover.setLayoutParams(layoutParams);
                        int padding = SVApp.dpToPx(1);
                        photoHolder.cover.setPadding(padding, padding, padding, padding);
                        // Converts an adapter position to a photo index by skipping the header
                        // rows. Example: with a description, position 2 is photo 0; without one,
                        // position 1 is.
                        int index = position - 1 - (hasDescription ? 1 : 0);
                        Photo photo = photos.get(index);
                        photoHolder.cover.setImageURI(photo.findByWidth(layoutParams.width).url);
                        // index is captured at bind time, so a click opens the viewer at the photo
                        // this cell currently shows.
                        photoHolder.cover.setOnClickListener(view -> onPhotoClick(index, view));
                        break;
                    case 1:
                        HeaderHolder headerHolder = (HeaderHolder) holder;
                        // With a description, row 0 shows it and row 1 shows the count; without
                        // one, row 0 shows the count.
                        if (hasDescription && position == 0) {
                            headerHolder.titleView.setText(description);
                        } else if (position <= 1) {
                            headerHolder.titleView.setText(getString(R.string.photos_count, String.valueOf(totalCount)));
                        }
                        break;
                }
            }

            private void onPhotoClick(int position, View view) {
                UiHelper.showPhotoPreview(getActivity(), this::getItemRect, photos, position);
            }

            private PhotoViewerOverlay.ItemRect getItemRect(int position) {
                // Inverse of the bind-time mapping: the photo index plus the header rows gives the
                // adapter position. A null result means no view is laid out for that position,
                // e.g. when it is scrolled off screen.
                View itemView = ((LinearLayoutManager) getLayoutManager()).findViewByPosition(position + 1 + (hasDescription ? 1 : 0));
                if (itemView == null) return null;
                return new PhotoViewerOverlay.ItemRect(itemView);
            }

            @Override
            public int getItemCount() {
                // One count header, an optional description header, then one row per loaded photo.
                return 1 + photos.size() + (hasDescription ? 1 : 0);
            }

            @Override
            public int getItemViewType(int position) {
                // Position 0 is always a header; position 1 is a header only when a description
                // exists.
                return ((position == 0 && hasDescription) || position == 0 || (position == 1 && hasDescription)) ? 1 : 0;
            }
        };
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take all 3 spans and photos take one each, so photos fill rows of
                // three under full-width headers.
                return getAdapter().getItemViewType(position) == 1 ? 3 : 1;
            }
        });
        return layoutManager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GridLayoutManager extends LinearLayoutManager, so this cast holds for the layout manager
        // created above.
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Requests the next page only when none is in flight, more remain on the server,
                // and the last visible position has reached within 3 of the loaded photo count.
                if (!isLoading() && hasMore && !photos.isEmpty() && layoutManager.findLastVisibleItemPosition() >= (photos.size() - 3)) {
                    reloadSilently();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // Batches of 50; offset is read again in the success handler after the post to the main
        // thread, so the same value decides clearing and the next offset.
        new GetPhotosRequest(ownerId, albumId, offset, 50).exec(new ApiCallback<PagedList<Photo>>() {
            @Override
            public void onSuccess(PagedList<Photo> res) {
                getMainHandler().post(() -> {
                    // The first batch after a reload replaces the list; later batches append.
                    if (offset == 0)
                        photos.clear();
                    totalCount = res.getTotalCount();
                    photos.addAll(res);
                    // Example: a total of 120 gives 50, 100, then 120 loaded after three batches,
                    // and only then does hasMore become false.
                    hasMore = totalCount != photos.size();
                    postShowContent();
                    // offset advances only after a successful batch; a failed batch leaves it
                    // where it was.
                    offset += 50;
                });
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
                postShowError();
            }
        });
    }

    @Override
    public void showContent() {
        super.showContent();
        // Upload is offered only for a positive album id and only when the caller allowed it.
        uploadButton.setVisibility(albumId > 0 && canUpload ? View.VISIBLE : View.GONE);
    }

    private class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        HeaderHolder(ViewGroup parent) {
            // The inflated root is itself the TextView.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_photo_album_header, parent, false));
            titleView = (TextView) itemView;
        }
    }
}
