/*
 * Static helpers the screens share: posting to the main thread, packing two ints into a long,
 * fonts, screen size, action sheets, the photo viewers, sizing attachment grids, a full-screen
 * picker preview with selection, and a scroll-driven fade. The only state kept across calls is the
 * one main-thread handler. The picker preview and the fade keep their per-call state in atomic
 * holders that their listeners capture.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.frescoimageviewer.ImageViewer;
import com.stfalcon.frescoimageviewer.ModIVAdapter;
import com.stfalcon.frescoimageviewer.ModSTDListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.kareluo.imaging.IMGEditActivity;

import ru.quavorio.cupertinolib.actionsheet.ActionSheetDialog;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.view.FlowLayout;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

/**
 * Main-thread handler and shared view helpers.
 */
public class UiHelper {
    /**
     * Bound to the main looper when the class loads, so posted runnables run on the UI thread
     * whatever thread posts them.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Packs a into the high 32 bits and b below it: (1, 2) gives 0x100000002.
     */
    public static long combineToLong(int a, int b) {
        // a is sign-extended to a long, but the shift by 32 drops those extension bits.
        long res = a;
        res = res << 32;
        // b is added as a signed number, so a negative b borrows from the high half: (1, -1) gives
        // 0xFFFFFFFF.
        res += b;
        return res;
    }

    public static void setRegularLightFont(TextView tv) {
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public static void setBoldLightFont(TextView tv) {
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    }

    public static Point getScreenSize() {
        // Uses the application's window manager, so no activity is needed; the result is in
        // pixels.
        WindowManager wm = (WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return point;
    }

    public static ActionSheetDialog createActionSheet(Context context) {
        return new ActionSheetDialog(context);
    }

    /**
     * One item per string of the array; each item's value is its index.
     */
    public static ActionSheetDialog createActionSheetFromArray(Context context, int arrayRes) {
        String[] titles = context.getResources().getStringArray(arrayRes);
        List<ActionSheetDialog.ActionSheetItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++)
            items.add(new ActionSheetDialog.ActionSheetItem(i, titles[i]));
        return createActionSheet(context).setItems(items);
    }

    public static void showContextMenu(ContextMenuDialog dialog) {
        dialog.createAndShow();
    }

    public static void showPhotoPreview(Activity activity, PhotoViewerOverlay.DataProvider rectProvider, List<Photo> photos, int index) {
        // These photos have no message source, so the conversation is 0 and there are no message
        // ids.
        showSelectedPhotoPreview(activity, rectProvider, photos, index, 0, Collections.emptyList());
    }

    /**
     * conversationId and messageIds tell the viewer which message each photo came from.
     */
    public static void showSelectedPhotoPreview(Activity activity, PhotoViewerOverlay.DataProvider rectProvider, List<Photo> photos,
                                                int index, int conversationId, List<Integer> messageIds) {
        // The list is copied, so later changes to the caller's list do not reach the open viewer.
        new PhotoViewerOverlay(activity, rectProvider, new ArrayList<>(photos), index, conversationId, messageIds).show();
    }

    /**
     * Sizes the items into a grid as wide as the layout (or the widest photo, less 18dp per nest
     * level, before the layout is measured) and adds one view per item; a tap opens the item.
     */
    public static void layoutItems(FlowLayout layout, ArrayList<AttachmentGridLayout.LayoutItem> items, AttachmentHolder holder, int nestLevel) {
        holder.releaseView(layout);
        Context context = layout.getContext();
        // The width is the measured width if set, else the current width, else the maximum photo
        // width less 18dp per nest level; at nestLevel 2 that is the maximum less dpToPx(36).
        int width = layout.getMeasuredWidth() == 0 ? (layout.getWidth() == 0 ? AttachmentsLayout.getMaxPhotoWidth()
                - SVApp.dpToPx(nestLevel * 18) : layout.getWidth()) : layout.getMeasuredWidth();
        // The same width is passed as both arguments before the loop reads each item's layout
        // size.
        AttachmentGridLayout.layoutItems(width, width, items);
        for (int i = 0; i < items.size(); i++) {
            AttachmentGridLayout.LayoutItem item = items.get(i);
            AttachmentGridLayout.SizeListener sized = item.createView(holder, layout, context);
            View view = (View) sized;
            // getLayoutWidth and getLayoutHeight give the item's laid-out width and height
            int w = item.getLayoutWidth(), h = item.getLayoutHeight();
            // A lone item spans the full width and takes its height from its aspect ratio: width
            // 1080 at ratio 1.5 gives height 720, truncated to an int.
            if (items.size() == 1) {
                w = width;
                h = (int) (w / item.getAspectRatio());
            }
            // The minimum and maximum are set to the same values so the view keeps exactly this
            // size; note that onSizeChanged takes the height first.
            view.setMinimumHeight(h);
            sized.setMaxHeight(h);
            view.setMinimumWidth(w);
            sized.setMaxWidth(w);
            sized.onSizeChanged(h, w);
            FlowLayout.FlowLayoutParams params = FlowLayout.FlowLayoutParams.defaultParams();
            params.desiredWidth = w;
            params.desiredHeight = h;
            view.setLayoutParams(params);
            // Copied to an effectively final local for the click lambda.
            int index = i;
            view.setOnClickListener(v -> item.bindTo(context, layout, index, items));
            layout.addView(view);
        }
    }

    /**
     * Full-screen viewer of the picked gallery items, with a check box that adds the shown item
     * to (or removes it from) selectedIds, and an edit button that opens the image editor
     * (request 59123) after handing fileCallback the file the edited image is saved to.
     */
    public static ImageViewer createImageViewer(Activity activity, int position, List<MediaPickerSheet.MediaItem> items,
                                                List<Integer> selectedIds, Runnable onSelectionChanged, FileCallback fileCallback) {
        List<String> urls = new ArrayList<>();
        for (MediaPickerSheet.MediaItem item : items) urls.add(item.uri.toString());
        View overlay = LayoutInflater.from(activity).inflate(R.layout.image_overlay_local, null, false);
        TextView counter = overlay.findViewById(R.id.tv_img_from);
        View decorView = activity.getWindow().getDecorView();
        // Saved so the dismiss listener can restore the activity's system UI flags after the
        // viewer has forced them visible.
        int uiFlags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Holds the shown position for the edit and check box handlers; the image change listener
        // updates it.
        AtomicInteger current = new AtomicInteger(position);
        CheckBox select = overlay.findViewById(R.id.cb_img_select);
        ImageViewer imageViewer = new ImageViewer.Builder<>(activity, urls)
                .setStartPosition(position)
                .setImageChangeListener(pos -> {
                    counter.setText(activity.getString(R.string.photo_of, pos + 1, urls.size()));
                    current.set(pos);
                    int id = items.get(pos).id;
                    // The check box text is the item's 1-based place in the selection order: an id
                    // third in selectedIds shows 3, and an unselected item shows nothing.
                    select.setText(selectedIds.contains(id) ? String.valueOf(selectedIds.indexOf(id) + 1) : "");
                    select.setChecked(selectedIds.contains(id));
                })
                .setOverlayView(overlay)
                .setOnDismissListener(() -> decorView.setSystemUiVisibility(uiFlags))
                .build();
        ModSTDListener.install(imageViewer);
        ModIVAdapter.install(imageViewer);
        overlay.findViewById(R.id.iv_img_menu).setVisibility(View.INVISIBLE);
        overlay.findViewById(R.id.img_edit).setOnClickListener(v -> {
            File file;
            try {
                // If the temp file cannot be made, the callback is not called and the editor is
                // not opened.
                file = File.createTempFile("photo_edit", ".tmp");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // The callback gets the file before the editor starts, so the caller knows where the
            // edited image will be when result 59123 arrives.
            fileCallback.onFileReady(file);
            Intent intent = new Intent(activity, IMGEditActivity.class);
            intent.putExtra("IMAGE_URI", items.get(current.get()).uri);
            intent.putExtra("IMAGE_SAVE_PATH", file.getAbsolutePath());
            activity.startActivityForResult(intent, 59123);
        });
        select.setOnClickListener(v -> {
            int id = items.get(current.get()).id;
            // Only a checked box adds the id, and only when it is absent, so selectedIds holds no
            // duplicates.
            if (select.isChecked() && !selectedIds.contains(id)) {
                selectedIds.add(id);
            } else if (!select.isChecked()) {
                // The Integer cast picks remove(Object), which removes the id itself; remove(int)
                // would remove by position.
                selectedIds.remove((Integer) id);
            }
            select.setText(selectedIds.contains(id) ? String.valueOf(selectedIds.indexOf(id) + 1) : "");
            // Runs after every tap, even when the selection did not change.
            onSelectionChanged.run();
        });
        // The start item's check box and counter are set directly before the viewer is shown.
        int startId = items.get(position).id;
        select.setText(selectedIds.contains(startId) ? String.valueOf(selectedIds.indexOf(startId) + 1) : "");
        select.setChecked(selectedIds.contains(startId));
        counter.setText(activity.getString(R.string.photo_of, position + 1, urls.size()));
        imageViewer.show();
        overlay.findViewById(R.id.iv_img_back).setOnClickListener(v -> imageViewer.onDismiss());
        return imageViewer;
    }

    /**
     * Fades the view in once the list has left its top, and out when it is back there.
     */
    public static void attachScrollFade(RecyclerView listView, View block) {
        // Starts hidden; after this the listener changes the alpha only through the fades.
        block.setAlpha(0f);
        AtomicReference<ValueAnimator> pendingAnimator = new AtomicReference<>(null);
        AtomicBoolean pendingShow = new AtomicBoolean(false);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Away from the top means the list is scrolled and its first item is not fully
                // visible; the layout manager must be a LinearLayoutManager, or this cast fails.
                if (listView.computeVerticalScrollOffset() != 0 &&
                        ((LinearLayoutManager) listView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() != 0) {
                    if (block.getAlpha() != 1) {
                        // A running fade-in is left alone. A running fade-out is cancelled, and
                        // the fade-in starts from the current alpha, so the view never jumps.
                        if (pendingAnimator.get() != null) {
                            if (pendingShow.get()) return;
                            pendingAnimator.get().cancel();
                        }
                        ValueAnimator anim = ValueAnimator.ofFloat(block.getAlpha(), 1.0f).setDuration(150);
                        anim.addUpdateListener(a -> block.setAlpha((Float) a.getAnimatedValue()));
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Clears the held fade when it ends or is cancelled, since Android
                                // calls onAnimationEnd after a cancel too.
                                pendingAnimator.set(null);
                            }
                        });
                        anim.start();
                        // pendingShow records the direction of the fade held in pendingAnimator.
                        pendingShow.set(true);
                        pendingAnimator.set(anim);
                    }
                } else if (block.getAlpha() != 0) {
                    if (pendingAnimator.get() != null) {
                        // The mirror case: a running fade-out is kept, and a running fade-in is
                        // cancelled.
                        if (!pendingShow.get()) return;
                        pendingAnimator.get().cancel();
                    }
                    ValueAnimator anim = ValueAnimator.ofFloat(block.getAlpha(), 0.0f).setDuration(150);
                    anim.addUpdateListener(a -> block.setAlpha((Float) a.getAnimatedValue()));
                    // The fade-out has no end listener, so pendingAnimator still holds it after it
                    // ends. The next fade-in finds it there and cancels it, which does nothing to
                    // an ended animator, and then starts.
                    anim.start();
                    pendingShow.set(false);
                    pendingAnimator.set(anim);
                }
            }
        });
    }

    /**
     * Gets the file an edited picture is to be saved into, before the editor starts.
     */
    public interface FileCallback {
        void onFileReady(File file);
    }
}
