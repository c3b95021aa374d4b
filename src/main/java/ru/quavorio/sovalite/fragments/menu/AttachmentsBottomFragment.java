/*
 * Bottom sheet for choosing message attachments: a horizontal strip of device photos read from
 * MediaStore, above a vertical list of attachment tabs that each open a separate page fragment.
 * Photo selections are kept as MediaStore ids in tap order. While any are selected, an animated
 * "attach photos" button takes over part of the tab list, and tapping it passes each selected
 * photo to the AttachmentCallback. The photo list is reloaded after a permission request and
 * whenever a media-scanner broadcast arrives. An image edited in the viewer is attached when the
 * host activity delivers an OK result.
 */
package ru.quavorio.sovalite.fragments.menu;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.pending.PendingPhotoAttachment;
import ru.quavorio.sovalite.utils.general.ViewUtils;
import ru.quavorio.sovalite.writebar.AttachTab;
import ru.quavorio.sovalite.writebar.AttachmentCallback;
import ru.quavorio.sovalite.writebar.AudioAttachTab;
import ru.quavorio.sovalite.writebar.DocumentAttachTab;
import ru.quavorio.sovalite.writebar.VKPhotoAttachTab;

public class AttachmentsBottomFragment extends BottomSheetDialogFragment implements ViewUtils.EditPathCallback,
        ContainerActivity.ActivityResultListener {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to this
     * code.
     */
    private static final int REQUEST_PERMS = 59423;
    /**
     * Length of the done-button show/hide animation, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 100;
    // Columns queried from MediaStore
    private static final String[] PHOTOS_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.ORIENTATION};
    private ImageViewer imageViewer;
    private AttachmentCallback attachCallback;
    private View noPermsOverlay;
    private RecyclerView typesRecycler;
    private RecyclerView photosRecycler;
    private View photosDoneContainer;
    private View photosDone;
    /**
     * Photos in display order, newest first. reloadPhotos replaces the whole list, so adapters
     * must read this field on each call and not keep a copy of it.
     */
    private List<MediaEntry> list = new ArrayList<>();
    private List<AttachTab> attachTabs = new ArrayList<>();
    /**
     * MediaStore ids of the checked photos, in the order they were tapped. The position of an id
     * in this list is the 1-based number drawn on that photo's checkbox. Because ids are stored
     * instead of positions, a selection survives a reload that reorders the list.
     */
    private List<Integer> selected = new ArrayList<>();
    /**
     * Reloads the photo strip when a media-scanner broadcast arrives, so newly saved images appear
     * while the sheet is open.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
                    reloadPhotos();
                }
            }
        }
    };
    /**
     * File reported by the image viewer through onEditImage. onActivityResult reads it later to
     * attach the edited image.
     */
    private File editImagePath;
    /**
     * Tracks the state the done button was last animated to, so setDoneVisible can skip repeat
     * calls.
     */
    private boolean isDoneBtnCurrentlyShown = false;

    {
        // The order here is the display order of the tabs. The number of tabs also sets how far
        // setDoneVisible shifts the tab list.
        attachTabs.add(new VKPhotoAttachTab());
        attachTabs.add(new AudioAttachTab());
        attachTabs.add(new DocumentAttachTab());
    }

    /**
     * Returns this so the call can be chained. The callback must be set before the user picks
     * anything, because every attach path calls it without a null check.
     */
    public AttachmentsBottomFragment setAttachCallback(AttachmentCallback attachCallback) {
        this.attachCallback = attachCallback;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // fragment lifetime, including while no view exists.
        Objects.requireNonNull(getActivity()).registerReceiver(receiver, new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
        ((ContainerActivity) getActivity()).addActivityResultListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ContainerActivity) Objects.requireNonNull(getActivity())).removeActivityResultListener(this);
    }

    /**
     * Reacts only to request code 59123 with RESULT_OK. It attaches the file last reported by
     * onEditImage, marked to be deleted on send, then closes the image viewer and this sheet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 59123 && resultCode == Activity.RESULT_OK) {
            attachCallback.addAttachment((new PendingPhotoAttachment(Uri.parse("file://" + editImagePath.getAbsolutePath()))).deleteOnSend());
            imageViewer.onDismiss();
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Objects.requireNonNull(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Shows the sheet under the fragment's current tag.
     */
    public void show(FragmentManager manager) {
        show(manager, getTag());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.attachments_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photosRecycler = view.findViewById(R.id.photos_attachment_recycler);
        typesRecycler = view.findViewById(R.id.attachment_types_recycler);
        noPermsOverlay = view.findViewById(R.id.attaches_photos_permissions_overlay);
        photosDoneContainer = view.findViewById(R.id.photos_done_container);
        photosDone = view.findViewById(R.id.photos_done);
        // The photos recycler must get its adapter before setupPermissions, because reloadPhotos
        // calls notifyDataSetChanged on that adapter. setupDoneButton runs last and hides the
        // button container.
        setupPhotosRecycler();
        setupTypesRecycler();
        setupPermissions();
        setupDoneButton();
    }

    private void setupDoneButton() {
        photosDoneContainer.setVisibility(View.GONE);
        ((ImageView) photosDone.findViewById(R.id.attach_type_icon)).setImageResource(R.drawable.check);
        ((TextView) photosDone.findViewById(R.id.attach_type_text)).setText(R.string.attach_photos);
        // Looks up each selected id in the current list and attaches that photo's file URI, in
        // selection order, then closes the sheet.
        photosDone.setOnClickListener((v) -> {
            for (Integer id : selected)
                attachCallback.addAttachment(new PendingPhotoAttachment(getEntry(id).path));
            dismiss();
        });
    }

    /**
     * Linear search by MediaStore id. Returns null when no entry in the current list has that id.
     */
    private MediaEntry getEntry(int id) {
        for (MediaEntry entry : list) if (entry.id == id) return entry;
        return null;
    }

    /**
     * Cross-fades the done button in and the tab list out, or the reverse, while a negative bottom
     * margin slides the tab list. The shift is (tabs - 1) rows. With three tabs it is 2 ×
     * attach_type_height, so at an animated alpha of 0.5 the margin is −1 row height.
     */
    private void setDoneVisible(boolean visible) {
        // Skips the call when the state is unchanged, so a second tap doesn't restart the
        // animation.
        if (isDoneBtnCurrentlyShown == visible) return;
        isDoneBtnCurrentlyShown = visible;
        RecyclerView.MarginLayoutParams params = (RecyclerView.MarginLayoutParams) typesRecycler.getLayoutParams();
        int translation = (attachTabs.size() - 1) * getResources().getDimensionPixelSize(R.dimen.attach_type_height);
        // The start values are set before the animator runs, so the first frame doesn't flash.
        // Showing starts the button fully transparent. Hiding starts with the tabs fully shifted
        // and transparent, matching alpha 1.
        if (visible)
            photosDoneContainer.setAlpha(0.f);
        else {
            params.bottomMargin = -translation;
            typesRecycler.setAlpha(0.f);
        }
        photosDoneContainer.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat((visible ? 0.f : 1.f), (visible ? 1.f : 0.f))
                .setDuration(ANIMATION_DURATION);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The container is removed from layout only after the hide animation ends. While
                // showing, it stays VISIBLE from the line above.
                if (!visible) photosDoneContainer.setVisibility(View.GONE);
            }
        });
        valueAnimator.addUpdateListener((animation) -> {
            float alpha = (float) animation.getAnimatedValue();
            photosDoneContainer.setAlpha(alpha);
            typesRecycler.setAlpha(1.f - alpha);
            // The margin goes linearly from 0 at alpha 0 to −translation at alpha 1. requestLayout
            // is needed for the new margin to take effect on each frame.
            params.bottomMargin = (int) (-translation * alpha);
            typesRecycler.requestLayout();
        });
        valueAnimator.start();
    }

    private void setupPermissions() {
        noPermsOverlay.findViewById(R.id.btn_photos_try_again).setOnClickListener((v) -> {
            // Asks again for the storage permission. The result comes back through
            // onRequestPermissionsResult.
            AttachmentsBottomFragment.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMS);
        });
        reloadPhotos();
    }

    /**
     * Shows the no-permission overlay when storage access is denied on API 23 and later. Otherwise
     * it reloads every image from MediaStore and re-renders the strip. Below API 23 the permission
     * counts as granted.
     */
    private void reloadPhotos() {
        boolean permissions = true;
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions = false;
        }
        noPermsOverlay.setVisibility(permissions ? View.GONE : View.VISIBLE);
        if (permissions) {
            list = getEntries();
            // Sorts by DATE_TAKEN in descending order (o2 before o1), so the newest photo comes
            // first.
            Collections.sort(list, (o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));
            photosRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reloads whether or not the permission was granted, because reloadPhotos checks the
        // permission again and updates the overlay to match.
        if (requestCode == REQUEST_PERMS) reloadPhotos();
    }

    private void setupTypesRecycler() {
        LinearLayoutManager manager = new LinearLayoutManager(typesRecycler.getContext());
        typesRecycler.setLayoutManager(manager);
        typesRecycler.setAdapter(new AttachTypesAdapter());
    }

    // Photos list

    private void setupPhotosRecycler() {
        LinearLayoutManager manager = new LinearLayoutManager(photosRecycler.getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photosRecycler.setLayoutManager(manager);
        photosRecycler.setAdapter(new PhotosAdapter());
    }

    @Override
    public void onEditImage(File path) {
        editImagePath = path;
    }

    private List<MediaEntry> getEntries() {
        ArrayList<MediaEntry> entries = new ArrayList<>();
        // Queries the shared external image table through the application context, so it does not
        // depend on this fragment being attached.
        Cursor cursor = MediaStore.Images.Media.query(SVApp.instance.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PHOTOS_PROJECTION, "", null, null);
        // A null cursor gives an empty list, which leaves the strip empty.
        if (cursor == null) {
            return entries;
        }
        int idColum = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int imageDataColum = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int dateTakenColum = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
        int orientationColum = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        while (cursor.moveToNext()) {
            try {
                int id = cursor.getInt(idColum);
                String imageData = cursor.getString(imageDataColum);
                long timestamp = cursor.getLong(dateTakenColum);
                int orientation = cursor.getInt(orientationColum);
                // Rows without a file path are skipped, because the entry's URI is built from that
                // path.
                if (imageData == null || imageData.length() == 0) continue;

                entries.add(new MediaEntry(id, Uri.parse("file://" + imageData), orientation, timestamp));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        cursor.close();
        return entries;
    }

    /**
     * One device image. The constructor always sets isVideo to false and duration to 0.
     * exifOrientation holds the MediaStore ORIENTATION value.
     */
    public class MediaEntry {
        public int id;
        public Uri path;
        int exifOrientation;
        public long timestamp;
        boolean isVideo;
        public int duration;

        MediaEntry(int id, Uri path, int orientation, long timestamp) {
            this.id = id;
            this.path = path;
            this.exifOrientation = orientation;
            this.timestamp = timestamp;
            isVideo = false;
            duration = 0;
        }
    }

    /**
     * Lists attachTabs as rows showing a title and an icon.
     */
    private class AttachTypesAdapter extends RecyclerView.Adapter<AttachTypesAdapter.TypeHolder> {
        @NonNull
        @Override
        public AttachTypesAdapter.TypeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TypeHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull AttachTypesAdapter.TypeHolder holder, int position) {
            AttachTab attachTab = attachTabs.get(position);
            holder.title.setText(attachTab.getTitle());
            holder.icon.setImageResource(attachTab.getIcon());
            holder.itemView.setOnClickListener((v) -> {
                // Opens the page fragment for the tapped tab's class with an empty Bundle, passes
                // on the same attach callback, and closes this sheet.
                AttachmentsPageFragment.create(attachTabs.get(position).getClass(), new Bundle())
                        .setCallback(attachCallback).show(getFragmentManager());
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return attachTabs.size();
        }

        class TypeHolder extends RecyclerView.ViewHolder {
            TextView title = itemView.findViewById(R.id.attach_type_text);
            ImageView icon = itemView.findViewById(R.id.attach_type_icon);

            TypeHolder(@NonNull ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_type_item, parent, false));
            }
        }

    }

    /**
     * Renders list as a horizontal strip of photo thumbnails, each with a numbered selection
     * checkbox.
     */
    private class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder> {

        @NonNull
        @Override
        public PhotosAdapter.PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotosAdapter.PhotoViewHolder holder, int position) {
            MediaEntry entry = AttachmentsBottomFragment.this.list.get(position);
            holder.drawee.setImageURI(entry.path);
            // The listener is cleared before setChecked so that restoring the checked state while
            // binding a recycled view does not toggle the selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selected.contains(entry.id));
            // Toggles this entry's id in or out of selected, then refreshes.
            holder.checkBox.setOnCheckedChangeListener((v, checked) -> {
                if (!selected.contains(entry.id)) {
                    selected.add(entry.id);
                    update();
                } else if (selected.contains(entry.id)) {
                    // The cast to Integer makes this remove the id by value. Without it, the int
                    // would be treated as a list index.
                    selected.remove((Integer) entry.id);
                    update();
                }
            });
            int index = selected.indexOf(entry.id);
            // Shows the 1-based selection order. For example, with selected = [42, 7], the photo
            // with id 7 shows "2" and an unselected photo shows no text.
            holder.checkBox.setText(index != -1 ? String.valueOf(index + 1) : "");
            int r1 = getResources().getDimensionPixelSize(R.dimen.message_radius_smaller);
            int r2 = getResources().getDimensionPixelSize(R.dimen.bottom_sheet_dialog_corners_radius);
            // fromCornersRadii takes top-left, top-right, bottom-right and bottom-left. The first
            // item gets the larger sheet radius on its top-left corner and the last item on its
            // top-right corner. All other corners use the smaller radius.
            int rl = position == 0 ? r2 : r1;
            int rr = position == getItemCount() - 1 ? r2 : r1;
            holder.drawee.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadii(rl, rr, r1, r1));
            // Opens the full-screen viewer at this position with the same list and selection.
            // update is the refresh hook, and this fragment receives edited-image paths. The
            // viewer is kept so onActivityResult can dismiss it.
            holder.drawee.setOnClickListener((v) -> imageViewer = ViewUtils.showLocalImageViewer(getActivity(),
                    position, list, selected, this::update, AttachmentsBottomFragment.this));
        }

        /**
         * Rebinds every item so that the order numbers on the other photos shift after a change.
         * This is skipped while the RecyclerView is computing layout, because RecyclerView rejects
         * notifyDataSetChanged at that time. It then shows the done button while any photo is
         * selected.
         */
        private void update() {
            if (!photosRecycler.isComputingLayout())
                photosRecycler.getAdapter().notifyDataSetChanged();
            setDoneVisible(!selected.isEmpty());
        }

        @Override
        public int getItemCount() {
            return AttachmentsBottomFragment.this.list.size();
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView drawee = itemView.findViewById(R.id.iv_photo_attachment);
            AppCompatCheckBox checkBox = itemView.findViewById(R.id.cb_photo_attachment);

            PhotoViewHolder(@NonNull ViewGroup parent) {
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_attach_item, parent, false));
            }
        }
    }

}
