/*
 * Shows the device's images in a three-column grid, lets the user tick several, and on the button
 * press adds each ticked image to the write bar as a PendingPhotoAttachment. createView builds the
 * grid and its adapter, asks for storage permission when it is missing, then calls bind. bind
 * either shows the grid and loads the images once, or shows the lock views. The selection is a
 * list of MediaStore ids in tick order, which the adapter reads to number the check boxes, and
 * onRequestPermissionsResult calls bind again so the grid can appear after permission is granted.
 */
package ru.quavorio.sovalite.writebar;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.pending.PendingPhotoAttachment;
import ru.quavorio.sovalite.utils.general.ViewUtils;

public class PhotoAttachTab extends AttachTab {
    /**
     * Columns read back by getEntries; only the id, data path, date taken and orientation end up
     * in a MediaEntry.
     */
    private static final String[] PHOTOS_PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION};
    /**
     * Views shown while storage permission is missing and hidden once it is granted, toggled
     * together by bind.
     */
    private static int[] lock = new int[]{
            R.id.tv_photos_lock,
            R.id.iv_photos_lock,
            R.id.btn_photos_try_again,
    };
    RecyclerView recycler;
    List<MediaEntry> list = new ArrayList<>();
    /**
     * Holds MediaStore ids in the order they were ticked; the position in this list gives the
     * number shown on each check box.
     */
    List<Integer> selectedItems = new ArrayList<>();
    private View myView;

    @Override
    View createView(ViewGroup container, WritebarWrapper writebarWrapper) {
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.photo_attach_tab, container, false);
        recycler = v.findViewById(R.id.photos_recycler);
        // A third of the container's measured width, so items are square and the container must
        // already be measured: 1080 px gives 360 px cells.
        int itemWidth = container.getMeasuredWidth() / 3;
        recycler.setLayoutManager(new GridLayoutManager(container.getContext(), 3));
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        recycler.setAdapter(new RecyclerView.Adapter() {

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_attach_item, viewGroup, false);
                view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemWidth));
                CheckBox checkBox = view.findViewById(R.id.cb_photo_attachment);
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
                };
                // The check box has already flipped when this runs. Checked with an id not yet
                // listed adds the id; otherwise a listed id is removed. The full refresh renumbers
                // every label: with [12, 40, 7] selected, unticking 40 makes 7 show 2.
                checkBox.setOnClickListener(view12 -> {
                    PhotoAttachTab.MediaEntry entry = list.get(holder.getAdapterPosition());
                    if (checkBox.isChecked() && !selectedItems.contains(entry.id)) {
                        selectedItems.add(entry.id);
                        checkBox.setChecked(true);
                    } else if (selectedItems.contains(entry.id)) {
                        selectedItems.remove((Integer) entry.id);
                        checkBox.setChecked(false);
                    }
                    // RecyclerView throws if the adapter is notified while it is computing a
                    // layout, so the refresh is skipped in that case.
                    if (!recycler.isComputingLayout())
                        recycler.getAdapter().notifyDataSetChanged();
                });
                // Tapping the image opens the viewer at this position with the shared list and
                // selection; its callback refreshes the grid so ticks made in the viewer show up.
                holder.itemView.setOnClickListener(view1 -> ViewUtils.showLocalImageViewer(viewGroup.getContext(), holder.getAdapterPosition(), list, selectedItems, () ->
                        recycler.getAdapter().notifyDataSetChanged()));
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
                MediaEntry entry = list.get(i);
                SimpleDraweeView photo = viewHolder.itemView.findViewById(R.id.iv_photo_attachment);
                CheckBox checkBox = viewHolder.itemView.findViewById(R.id.cb_photo_attachment);
                photo.setImageURI(entry.path);
                int divider = container.getContext().getResources().getDimensionPixelOffset(R.dimen.photo_divider);
                // Left padding is 0 in the first column (i % 3 == 0), top is 0 only for item 0,
                // and right is 0 for the last item or any even index. For example, index 4 gets
                // left and top dividers and no right one.
                viewHolder.itemView.setPadding(
                        i % 3 == 0 ? 0 : divider,
                        i == 0 ? 0 : divider,
                        i == list.size() - 1 || i % 2 == 0 ? 0 : divider,
                        0
                );
                // The label is the 1-based position in the selection, or empty when the image is
                // not selected.
                checkBox.setText(selectedItems.indexOf(entry.id) != -1 ? String.valueOf(selectedItems.indexOf(entry.id) + 1) : "");
                boolean newState = selectedItems.contains(entry.id);
                // setChecked is called only on a real change, so a recycled box already in the
                // right state is left alone.
                if (checkBox.isChecked() != newState) {
                    checkBox.setChecked(selectedItems.contains(entry.id));
                }
            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        });
        // Below API 23 permissions are granted at install, so the check counts as passed.
        boolean perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!perm)
            ActivityCompat.requestPermissions((Activity) container.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
        myView = v;
        // myView is set first so that a later permission result can bind the same view again.
        bind(v);
        v.findViewById(R.id.fab).setOnClickListener(v1 -> {
            // Goes through the selection in tick order, so attachments are added in the order the
            // images were picked; each id is resolved to its entry through getEntry.
            for (int i : selectedItems) {
                writebarWrapper.addAttachment(new PendingPhotoAttachment(getEntry(i).path));
            }
            selectedItems.clear();
            recycler.getAdapter().notifyDataSetChanged();
        });
        return v;
    }

    /**
     * Linear search over the loaded entries by MediaStore id; returns null when no entry has that
     * id.
     */
    private MediaEntry getEntry(int id) {
        for (MediaEntry entry : list) {
            if (entry.id == id) return entry;
        }
        return null;
    }

    private void bind(View v) {
        if (v == null) return;
        boolean perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        // The try-again button asks for the same permission with the same request code as
        // createView.
        v.findViewById(R.id.btn_photos_try_again).setOnClickListener(v12 -> ActivityCompat.requestPermissions((Activity) v.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777));
        if (perm) {
            v.findViewById(R.id.photos_recycler).setVisibility(View.VISIBLE);
            for (int res : lock) {
                v.findViewById(res).setVisibility(View.GONE);
            }
            load();
        } else {
            v.findViewById(R.id.photos_recycler).setVisibility(View.GONE);
            for (int res : lock) {
                v.findViewById(res).setVisibility(View.VISIBLE);
            }
        }
    }

    private void load() {
        // Queries only while the list is empty, so binding again after a successful load keeps the
        // current entries. If the query found no images, the next bind queries again.
        if (list.isEmpty()) {
            list = getEntries();
            // Compares the second entry's timestamp with the first, which sorts by date taken in
            // descending order, newest first.
            Collections.sort(list, (mediaEntry, t1) -> Long.compare(t1.timestamp, mediaEntry.timestamp));
            recycler.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bind(myView);
    }

    private List<MediaEntry> getEntries() {
        ArrayList<MediaEntry> entries = new ArrayList<>();
        // Asks for every external image with no selection arguments and no sort order; sorting
        // happens later in load.
        Cursor cursor = MediaStore.Images.Media
                .query(SVApp.instance.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        PHOTOS_PROJECTION,
                        "",
                        (String[]) null,
                        null
                );
        // With a null cursor the tab gets an empty list.
        if (cursor == null) {
            return entries;
        }
        // Column indexes are looked up once and reused for every row.
        int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
        int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        while (cursor.moveToNext()) {
            try {
                int id = cursor.getInt(idColumn);
                int bucketId = cursor.getInt(bucketIdColumn);
                String bucketName = cursor.getString(bucketNameColumn);
                String path = cursor.getString(dataColumn);
                long dateTaken = cursor.getLong(dateColumn);
                int orientation = cursor.getInt(orientationColumn);
                if (path == null || path.length() == 0) {
                    continue;
                }
                Uri uri = Uri.parse("file://" + path);
                entries.add(new MediaEntry(id, uri, orientation, dateTaken));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return entries;
    }

    @Override
    public int getIcon() {
        return R.drawable.image;
    }

    @Override
    public int getTitle() {
        return R.string.photos;
    }

    /**
     * One image row from MediaStore: its id, file Uri, orientation and date taken. This
     * constructor always marks it as a non-video with zero duration.
     */
    public class MediaEntry {
        public int id;
        public int duration;
        public Uri path;
        public int exifOrientation;
        public boolean isVideo;
        public long timestamp;

        MediaEntry(int id, Uri path, int exifOrientation, long timestamp) {
            this.id = id;
            this.path = path;
            this.exifOrientation = exifOrientation;
            this.timestamp = timestamp;
            this.isVideo = false;
            this.duration = 0;
        }
    }
}
