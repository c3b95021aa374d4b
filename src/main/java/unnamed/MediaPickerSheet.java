/*
 * Bottom sheet for picking attachments: a horizontal strip of the device's photos and videos from
 * MediaStore, with a list of tabs below it that each open a TabSheetDialog. Checking thumbnails
 * fills selectedIds in tap order. Each change rebinds the strip, relabels the done bar and
 * animates between the tab list and the selection bar. The done bar hands every selected item to
 * resultListener. A media-scan broadcast or a storage permission result reruns refreshMedia, and a
 * photo edited from the full-screen viewer comes back through onFileReady and then
 * onActivityResult as a single attachment.
 */
package unnamed;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import com.facebook.drawee.generic.RoundingParams;

public class MediaPickerSheet extends BottomSheetDialogFragment implements UiHelper.FileCallback, MainActivity2.ActivityResultListener {
   private AttachmentCallback resultListener;
   private RecyclerView mediaList;
   private RecyclerView optionList;
   /**
    * Media rows from the last refreshMedia, newest first; adapter positions index into this list
    * and findItem searches it by id.
    */
   private List<MediaItem> mediaItems = new ArrayList<>();
   private List<PickerTab> options = new ArrayList<>();
   /**
    * MediaStore ids of checked items in the order they were checked; that order gives the checkbox
    * numbers and the order attachments are sent in.
    */
   private List<Integer> selectedIds = new ArrayList<>();
   private View mediaContainer;
   private View selectionBar;
   private View doneBar;
   /**
    * Last value passed to setBarVisible, so repeated calls with the same value start no new
    * animation.
    */
   private boolean barVisible = false;
   /**
    * Viewer opened by the latest thumbnail click; onActivityResult closes it.
    */
   private ImageViewer imageViewer;
   /**
    * File delivered through onFileReady; onActivityResult turns it into the attachment.
    */
   private File editedImageFile;

   /**
    * Must be set before the sheet is shown. It is passed on to tab dialogs and called on done and
    * on image editor results.
    */
   public MediaPickerSheet setResultListener(AttachmentCallback callback) {
      this.resultListener = callback;
      return this;
   }

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The receiver registered here is unregistered in onDestroy, and the result listener added
      // on the next line is removed in onDestroyView, so each registration has one matching
      // removal.
      Objects.requireNonNull(getActivity()).registerReceiver(scanReceiver, new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
      ((MainActivity2) getActivity()).addResultListener(this);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      ((MainActivity2) Objects.requireNonNull(getActivity())).removeResultListener(this);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Only a successful result for request 59123 is handled. editedImageFile must already have
      // been set through onFileReady, and imageViewer must have been opened from a thumbnail click.
      if (requestCode == 59123 && resultCode == Activity.RESULT_OK) {
         Uri uri = Uri.parse("file://" + editedImageFile.getAbsolutePath());
         // The edited photo is marked for deletion on send.
         resultListener.onAttachmentAdded(new PhotoAttachment2(uri).markDeleteOnSend());
         // Both the viewer and the picker close once the edited photo is attached.
         imageViewer.onDismiss();
         dismiss();
      }
   }

   /**
    * Being a field initialiser, it exists before onCreate registers it; any scan-file broadcast
    * received while registered reloads the strip.
    */
   private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (action == null) return;
         else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
            refreshMedia();
         }
      }
   };

   @Override
   public void onDestroy() {
      super.onDestroy();
      Objects.requireNonNull(getActivity()).unregisterReceiver(scanReceiver);
   }

   @SuppressWarnings("ConstantConditions")
   public void showIn(FragmentManager fragmentManager) {
      // Uses getTag(), which is null until the fragment has been added with a tag.
      show(fragmentManager, getTag());
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.dialog_main, container, false);
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      mediaList = view.findViewById(R.id.media_list);
      optionList = view.findViewById(R.id.option_list);
      mediaContainer = view.findViewById(R.id.media_container);
      selectionBar = view.findViewById(R.id.selection_bar);
      doneBar = view.findViewById(R.id.done_bar);
      // Adapters are attached before setupMediaGrid, because refreshMedia calls
      // notifyDataSetChanged on mediaList's adapter and requireNonNull would throw without one.
      setupMediaList();
      setupOptionList();
      setupMediaGrid();
      setupDoneBar();
   }

   private void setupDoneBar() {
      // The selection bar starts hidden to match barVisible being false.
      selectionBar.setVisibility(View.GONE);
      ((ImageView) doneBar.findViewById(R.id.picker_item_icon)).setImageResource(R.drawable.ic_round_check_24);
      updateDoneLabel();
      doneBar.setOnClickListener(this::onDoneClicked);
   }

   private void onDoneClicked(View v) {
      // Attachments go out in selection order; videos become VideoAttachment, everything else
      // PhotoAttachment2.
      for (int selectedId: selectedIds) {
         MediaItem item = findItem(selectedId);
         resultListener.onAttachmentAdded(item.isVideo ? new VideoAttachment(item.uri) : new PhotoAttachment2(item.uri));
      }
      dismiss();
   }

   private void updateDoneLabel() {
      // Picks the done label from the mix of kinds: both kinds give save_multiselect, videos only
      // give the video string, and photos only or an empty selection give the photo string. The
      // loop stops as soon as both kinds have been seen.
      boolean hasPhoto = false, hasVideo = false;
      for (int selectedId: selectedIds) {
         MediaItem item = findItem(selectedId);
         if (item.isVideo) {
            hasVideo = true;
            if (hasPhoto) break;
         } else if (item.isVideo) continue;
         else hasPhoto = true;
         if (hasVideo) break;
      }
      TextView textView = doneBar.findViewById(R.id.picker_item_text);
      if (hasPhoto && hasVideo) textView.setText(R.string.save_multiselect);
      else if (hasVideo) textView.setText(R.string.save_multiselect_video);
      else textView.setText(R.string.save_multiselect_photo);
   }

   /**
    * Linear search by id; returns null when no loaded item has that id, e.g. after a refresh no
    * longer lists the file.
    */
   private MediaItem findItem(int id) {
      for (MediaItem item: mediaItems) {
         if (item.id == id) return item;
      }
      return null;
   }

   /**
    * Fades the tab list out and the selection bar in while pushing the list's bottom margin down
    * by up to all but one option row, and runs the reverse when hiding. With four tabs and a 48px
    * row, maxOffset is 144, so at the halfway value 0.5 the margin is -72.
    */
   private void setBarVisible(boolean visible /* true shows the selection bar, false the options */) {
      if (barVisible == visible) return;
      barVisible = visible;
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) optionList.getLayoutParams();
      int maxOffset = (options.size() - 1) * getResources().getDimensionPixelSize(R.dimen.list_option_height);
      // Starting values are set before the animation runs: showing starts with the bar
      // transparent, hiding starts with the list at its full offset and transparent.
      if (visible) selectionBar.setAlpha(0);
      else {
         layoutParams.bottomMargin = -maxOffset;
         optionList.setAlpha(0);
      }
      // The bar must be visible in either direction so it can fade; the end listener hides it
      // again only after it has faded out.
      selectionBar.setVisibility(View.VISIBLE);
      ValueAnimator valueAnimator = ValueAnimator.ofFloat(visible ? 0 : 1, visible ? 1 : 0).setDuration(100);
      valueAnimator.addListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            if (!visible) selectionBar.setVisibility(View.GONE);
         }
      });
      valueAnimator.addUpdateListener(animation -> updateBarAnimation(layoutParams, maxOffset, animation));
      valueAnimator.start();
   }

   private void updateBarAnimation(ViewGroup.MarginLayoutParams layoutParams, int maxOffset, ValueAnimator animation) {
      // val runs from 0 to 1 when showing and from 1 to 0 when hiding; the bar's alpha follows
      // val, the list takes the complement, and the margin scales linearly. requestLayout is
      // needed for the margin change to take effect.
      float val = (float) animation.getAnimatedValue();
      selectionBar.setAlpha(val);
      optionList.setAlpha(1 - val);
      layoutParams.bottomMargin = (int) (-maxOffset * val);
      optionList.requestLayout();
   }

   private void requestStoragePermission(View v) {
      // Request code 59423 is the one onRequestPermissionsResult checks before reloading the
      // media.
      requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 59423);
   }

   private void setupMediaGrid() {
      // The permission view only gets its click handler here; refreshMedia decides whether the
      // container holding it is shown.
      View storagePerms = mediaContainer.findViewById(R.id.permissions_storage);
      storagePerms.setOnClickListener(this::requestStoragePermission);
      refreshMedia();
   }

   private void refreshMedia() {
      // Below API 23 permissions are granted at install, so no runtime check is made. The
      // container with the permission prompt is shown only while access is missing, and the list
      // is left untouched then.
      boolean hasPermission = Build.VERSION.SDK_INT < 23 || ColorUtils.checkSelfPermission(Objects.requireNonNull(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
      mediaContainer.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
      if (hasPermission) {
         mediaItems = queryMedia();
         // queryMedia returns items oldest first; this re-sorts them newest first by dateTaken
         // before the adapter is told to rebind everything.
         Collections.sort(mediaItems, (first, second) -> Long.compare(second.dateTaken, first.dateTaken));
         Objects.requireNonNull(mediaList.getAdapter()).notifyDataSetChanged();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Reloads whatever the grant result; refreshMedia checks the permission itself.
      if (requestCode == 59423) {
         refreshMedia();
      }
   }

   private void setupOptionList() {
      LinearLayoutManager llm = new LinearLayoutManager(optionList.getContext());
      optionList.setLayoutManager(llm);
      optionList.setAdapter(new OptionAdapter());
   }

   private void setupMediaList() {
      LinearLayoutManager llm = new LinearLayoutManager(mediaList.getContext());
      // Thumbnails scroll horizontally in a single row.
      llm.setOrientation(LinearLayoutManager.HORIZONTAL);
      mediaList.setLayoutManager(llm);
      mediaList.setAdapter(new MediaGridAdapter());
   }

   @Override
   public void onFileReady(File file) {
      // Only stores the file; onActivityResult reads it when the editor returns.
      editedImageFile = file;
   }

   public MediaPickerSheet() {
      // The order here is the order of rows in the option list. Each tab is rebuilt in
      // TabSheetDialog from its class name through Class.newInstance, so each needs an accessible
      // no-argument constructor.
      options.add(new CameraPickerTab());
      options.add(new VoiceMsgTab());
      options.add(new FilePickerTab());
      options.add(new LocationsTab());
   }

   private class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder> {
      @NonNull
      @Override
      public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         return new MediaViewHolder(parent);
      }

      @Override
      public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
         MediaItem item = mediaItems.get(position);
         holder.thumbnail.setImageURI(item.uri);
         // The old listener is removed before setChecked; otherwise restoring the checked state of
         // a recycled holder would call onItemChecked and toggle the selection.
         holder.checkBox.setOnCheckedChangeListener(null);
         holder.checkBox.setChecked(selectedIds.contains(item.id));
         holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemChecked(item, buttonView, isChecked));
         // The label is the 1-based place in the selection: with selectedIds [7, 3], item 3 shows
         // "2" and unselected items show nothing.
         int idx = selectedIds.indexOf(item.id);
         holder.checkBox.setText(idx != -1 ? String.valueOf(idx + 1) : "");
         if (item.isVideo) {
            holder.durationText.setText(TextUtils2.formatDuration(item.duration));
            holder.durationText.setVisibility(View.VISIBLE);
            // A thumbnail task starts only when the holder shows a different video than before, so
            // rebinding after a selection change keeps the running or finished thumbnail. A
            // pending task for the previous video is cancelled first so its result cannot land on
            // the reused view.
            if (holder.item == null || holder.item.id != item.id) {
               if (holder.thumbTask != null) {
                  holder.thumbTask.cancel(true);
                  holder.thumbTask = null;
               }
               holder.item = item;
               holder.thumbTask = new VideoThumbTask(holder.thumbnail, item);
               holder.thumbTask.execute();
            }
         } else {
            holder.durationText.setVisibility(View.GONE);
            // Clearing item makes the next video bound to this holder start a fresh thumbnail
            // task.
            holder.item = null;
            if (holder.thumbTask != null) {
               holder.thumbTask.cancel(true);
               holder.thumbTask = null;
            }
            holder.thumbTask = null;
         }
         int minMargin = getResources().getDimensionPixelSize(R.dimen.horizontal_margin_min);
         int maxMargin = getResources().getDimensionPixelSize(R.dimen.horizontal_margin_large);
         // The first cell gets the large radius on its top-left corner and the last cell on its
         // top-right. With three items, position 0 gets (large, small, small, small) and position
         // 2 gets (small, large, small, small); a single item gets large on both top corners.
         int leftMargin = position == 0 ? maxMargin : minMargin;
         int rightMargin = position == getItemCount() - 1 ? maxMargin : minMargin;
         holder.thumbnail.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadii(leftMargin, rightMargin, minMargin, minMargin));
         // The position captured at bind time is passed to the viewer as its start index.
         holder.thumbnail.setOnClickListener(v -> onItemClicked(position, v));
      }

      private void onItemChecked(MediaItem item, CompoundButton buttonView, boolean isChecked) {
         // Toggles membership by whether the id is already selected, not by isChecked. The removal
         // casts to Integer so the id is removed as a value, not as an index.
         if (!selectedIds.contains(item.id)) {
            selectedIds.add(item.id);
            refreshSelection();
         } else if (selectedIds.contains(item.id)) {
            selectedIds.remove((Integer) item.id);
            refreshSelection();
         }
      }

      private void onItemClicked(int position, View v) {
         // The sheet is passed as the file callback, which is how onFileReady later receives the
         // edited photo; refreshSelection and selectedIds are handed to the viewer as well.
         imageViewer = UiHelper.createImageViewer(getActivity(), position, mediaItems, selectedIds, this::refreshSelection, MediaPickerSheet.this);
      }

      private void refreshSelection() {
         // RecyclerView rejects data-change notifications while it computes a layout, which can
         // happen when a checkbox callback fires during a bind; the label and bar updates still
         // run.
         if (!mediaList.isComputingLayout()) {
            Objects.requireNonNull(mediaList.getAdapter()).notifyDataSetChanged();
         }
         updateDoneLabel();
         // Any selection shows the selection bar; an empty selection brings the tab list back.
         setBarVisible(!selectedIds.isEmpty());
      }

      @Override
      public int getItemCount() {
         return mediaItems.size();
      }

      /**
       * item and thumbTask record which video the holder last started a thumbnail for, and the
       * task that is loading it.
       */
      class MediaViewHolder extends RecyclerView.ViewHolder {
         SimpleDraweeView thumbnail;
         AppCompatCheckBox checkBox;
         VideoThumbTask thumbTask;
         TextView durationText;
         MediaItem item;

         MediaViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media, parent, false));
            thumbnail = itemView.findViewById(R.id.thumbnail);
            checkBox = itemView.findViewById(R.id.selected_checkbox);
            durationText = itemView.findViewById(R.id.duration_text);
         }
      }
   }

   /**
    * Column used both for ordering and as dateTaken: the modification date above API 28, the date
    * taken otherwise.
    */
   private static String sortColumn = Build.VERSION.SDK_INT > 28 ? MediaStore.MediaColumns.DATE_MODIFIED : MediaStore.Images.Media.DATE_TAKEN;

   /**
    * Loads photos and then videos into one list, each with a file URI built from its DATA path,
    * and returns it sorted oldest first. A null cursor returns what was gathered so far. Rows with
    * an empty path are skipped, and rows that throw while being read are logged and skipped.
    */
   private List<MediaItem> queryMedia() {
      String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
              MediaStore.Images.Media.DATA, sortColumn, MediaStore.Images.Media.ORIENTATION};
      List<MediaItem> items = new ArrayList<>();
      // Queries through the application context from SVApp.instance, not through the fragment's
      // activity.
      Context context = SVApp.instance;

      // An empty selection with null arguments matches every photo row; the newest-first order
      // asked for here is replaced by the final sort.
      Cursor cursor = MediaStore.Images.Media.query(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "",
              null, sortColumn + " DESC");
      if (cursor == null)
         return items;
      int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
      int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
      int dateColumn = cursor.getColumnIndex(sortColumn);
      int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
      String path;
      while (cursor.moveToNext()) {
         try {
            int id = cursor.getInt(idColumn);
            path = cursor.getString(dataColumn);
            long date = cursor.getLong(dateColumn);
            int orientation = cursor.getInt(orientationColumn);
            if (path == null || path.length() == 0)
               continue;

            MediaItem item = new MediaItem(id, Uri.parse("file://" + path), orientation, date);
            items.add(item);
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }
      cursor.close();
      String[] videoProjection = new String[]{MediaStore.Video.Media._ID, sortColumn, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID};
      // Videos are queried with the projection only and no ordering; the final sort merges them
      // with the photos.
      cursor = MediaStore.Video.query(context.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection);
      if (cursor == null)
         return items;
      int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
      idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
      dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
      dateColumn = cursor.getColumnIndex(sortColumn);
      orientationColumn = cursor.getColumnIndex(MediaStore.Video.Media.ORIENTATION);
      while (cursor.moveToNext()) {
         try {
            int id = cursor.getInt(idColumn);
            String videoPath;
            String data;
            long mediaDate = cursor.getLong(dateColumn);
            long durationMs = cursor.getLong(durationColumn);
            data = cursor.getString(dataColumn);
            videoPath = data;
            if (videoPath == null || videoPath.length() == 0) {
               continue;
            }
            else {
               MediaItem item = new MediaItem();
               item.isVideo = true;
               item.id = id;
               item.uri = Uri.parse("file://" + videoPath);
               // Duration is stored in whole seconds, truncated: 61500 ms becomes 61.
               item.duration = (int) (durationMs / 1000);
               item.dateTaken = mediaDate;
               items.add(item);
               continue;
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

      cursor.close();
      Collections.sort(items, (first, second) -> Long.compare(first.dateTaken, second.dateTaken));
      return items;
   }
   
   private class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {
      @NonNull
      @Override
      public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         return new OptionViewHolder(parent);
      }

      @Override
      public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
         PickerTab option = options.get(position);
         holder.titleText.setText(option.getTitleRes());
         holder.iconView.setImageResource(option.getIconRes());
         holder.itemView.setOnClickListener(v -> launchOption(position, v));
      }

      private void launchOption(int index, View v) {
         // Only the tab's class and an empty Bundle reach the dialog, which builds its own tab
         // instance; the picker dismisses itself after asking for the dialog to be shown.
         TabSheetDialog.newInstance(options.get(index).getClass(), new Bundle()).setResultListener(resultListener).showIn(getFragmentManager());
         MediaPickerSheet.this.dismiss();
      }

      @Override
      public int getItemCount() {
         return options.size();
      }

      class OptionViewHolder extends RecyclerView.ViewHolder {
         TextView titleText;
         ImageView iconView;

         OptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.element_list_option, parent, false));
            titleText = itemView.findViewById(R.id.picker_item_text);
            iconView = itemView.findViewById(R.id.picker_item_icon);
         }
      }
   }

   /**
    * Static, so a running task holds the ImageView and the item but not the sheet. It builds a
    * mini-kind video thumbnail from the file path off the main thread. A task cancelled in
    * onBindViewHolder does not reach onPostExecute, as AsyncTask calls onCancelled instead.
    */
   static class VideoThumbTask extends AsyncTask<Void, Void, BitmapDrawable> {
      @SuppressLint("StaticFieldLeak")
      private ImageView imageView;
      private MediaItem item;

      private VideoThumbTask(ImageView imageView, MediaItem item) {
         this.imageView = imageView;
         this.item = item;
      }

      @Override
      protected BitmapDrawable doInBackground(Void... params) {
         // uri.getPath drops the file scheme, leaving the plain path that the thumbnail call
         // takes.
         return new BitmapDrawable(SVApp.instance.getResources(), ThumbnailUtils.createVideoThumbnail(item.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND));
      }

      private void applyDrawable(BitmapDrawable bitmap) {
         imageView.setImageDrawable(bitmap);
      }

      @Override
      protected void onPostExecute(BitmapDrawable bitmap) {
         // The drawable is applied through UiHelper.postToMainThread.
         UiHelper.postToMainThread(() -> applyDrawable(bitmap));
      }
   }

   /**
    * One media row. Photos use the four-argument constructor, while videos are filled field by
    * field in queryMedia with isVideo set and duration in seconds; orientation is only set for
    * photos.
    */
   public class MediaItem {
      public int id;
      public Uri uri;
      public int orientation;
      public long dateTaken;
      public boolean isVideo;
      public int duration;

      MediaItem(){}

      MediaItem(int id, Uri uri, int orientation, long dateTaken) {
         this.id = id; this.uri = uri; this.orientation = orientation; this.dateTaken = dateTaken;
         isVideo = false;
         duration = 0;
      }
   }
}
