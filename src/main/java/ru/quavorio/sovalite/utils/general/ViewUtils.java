/*
 * Static helpers for Android views: sizing bottom-navigation tabs, packing two ints into a long,
 * setting light typefaces, fading a shadow view as a RecyclerView scrolls, opening full-screen
 * image viewers, and filling a FlowLayout with attachment thumbnails. The local image viewer keeps
 * the shown index in an AtomicInteger that its page-change listener writes and its edit and select
 * buttons read, so those buttons act on the image on screen. The edit button hands a temp file to
 * the caller's EditPathCallback before starting the editor with EDIT_REQUEST, so the caller can
 * pick up the result. Each shadow helper keeps its own animator state, captured by the scroll
 * listener it registers.
 */
package ru.quavorio.sovalite.utils.general;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.fragments.menu.AttachmentsBottomFragment;
import ru.quavorio.sovalite.photo.ImageViewer;
import ru.quavorio.sovalite.view.FlowLayout;

@SuppressWarnings("FieldCanBeLocal")
public class ViewUtils {
    /**
     * Bound to the main looper, so Runnables posted here run on the UI thread.
     */
    public static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code for startActivityForResult when the image editor is opened; the calling
     * activity can match on it to collect the edited file.
     */
    public static final int EDIT_REQUEST = 59123;
    /**
     * Gives every child of the navigation layout an equal share of the width and places each one
     * by its left margin. Children must use MarginLayoutParams, and an empty layout divides by
     * zero and throws ArithmeticException.
     */
    public static void fitNavigation(FrameLayout navLayout) {
        int count = navLayout.getChildCount();
        int width = navLayout.getMeasuredWidth();
        if (width == 0) {
            // layout not measured yet
            WindowManager wm = (WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            width = point.x;
        }
        // Integer division leaves the remainder unused: 1081 px over 4 tabs gives 270 each,
        // leaving 1 px empty at the right.
        int w = width / count;
        for (int i = 0; i < count; i++) {
            View tab = navLayout.getChildAt(i);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            params.width = w;
            // With 1080 px and 4 tabs the margins are 0, 270, 540 and 810.
            params.leftMargin = i * w;
        }
    }

    /**
     * Widening to long before the shift keeps i1 in the upper 32 bits, then i2 is added: (1, 2)
     * gives 4294967298, that is 1 << 32 plus 2.
     */
    public static long storeIntegers(int i1, int i2) {
        long res = i1;
        res = res << 32;
        res += i2;
        return res;
    }

    public static void applyLight(TextView tv) {
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    }

    /**
     * Bold style of the same light sans-serif family that applyLight uses.
     */
    public static void applySemiBold(TextView tv) {
        tv.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    }

    /**
     * Fades the shadow in while more items lie below the visible ones and out near the end of the
     * list, in 150 ms steps. The list must use a LinearLayoutManager and have an adapter.
     */
    public static void attachShadowBottom(RecyclerView listView, ImageView shadow) {
        shadow.setAlpha(0f);
        AtomicReference<ValueAnimator> pendingAnimator = new AtomicReference<>(null);
        AtomicBoolean pendingShow = new AtomicBoolean(false);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int last = ((LinearLayoutManager)recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
                // With 10 items the shadow shows while the last visible position is 7 or less, and
                // hides from position 8.
                if (last < recyclerView.getAdapter().getItemCount() - 2) {
                    if (shadow.getAlpha() != 1) {
                        // A fade already running toward the same target is left alone; one running
                        // the other way is cancelled and the new fade starts from the current
                        // alpha.
                        if (pendingAnimator.get() != null) {
                            if (pendingShow.get()) return;
                            pendingAnimator.get().cancel();
                        }
                        ValueAnimator anim = ValueAnimator.ofFloat(shadow.getAlpha(), 1.0f).setDuration(150);
                        anim.addUpdateListener(a -> shadow.setAlpha((float)a.getAnimatedValue()));
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Only the fade-in clears the slot when it ends; the fade-out
                                // below stays stored with pendingShow false, so a later fade-in
                                // cancels it and starts again.
                                pendingAnimator.set(null);
                            }
                        });
                        anim.start();
                        pendingShow.set(true);
                        pendingAnimator.set(anim);
                    }
                } else if (shadow.getAlpha() != 0) {
                    if (pendingAnimator.get() != null) {
                        if (!pendingShow.get()) return;
                        pendingAnimator.get().cancel();
                    }
                    ValueAnimator anim = ValueAnimator.ofFloat(shadow.getAlpha(), 0.0f).setDuration(150);
                    anim.addUpdateListener(a -> shadow.setAlpha((float)a.getAnimatedValue()));
                    anim.start();
                    pendingShow.set(false);
                    pendingAnimator.set(anim);
                }
            }
        });
    }

    /**
     * Same fade mechanics as attachShadowBottom, but the view shows once the list has scrolled
     * away from its top.
     */
    public static void attachShadow(RecyclerView listView, View block) {
        block.setAlpha(0f);
        AtomicReference<ValueAnimator> pendingAnimator = new AtomicReference<>(null);
        AtomicBoolean pendingShow = new AtomicBoolean(false);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Both tests must pass: a non-zero scroll offset and a first fully visible item
                // other than position 0. Back at the top, either one fails and the view fades out.
                if (listView.computeVerticalScrollOffset() != 0 &&
                        ((LinearLayoutManager)listView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition() != 0) {
                    if (block.getAlpha() != 1) {
                        if (pendingAnimator.get() != null) {
                            if (pendingShow.get()) return;
                            pendingAnimator.get().cancel();
                        }
                        ValueAnimator anim = ValueAnimator.ofFloat(block.getAlpha(), 1.0f).setDuration(150);
                        anim.addUpdateListener(a -> block.setAlpha((Float) a.getAnimatedValue()));
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pendingAnimator.set(null);
                            }
                        });
                        anim.start();
                        pendingShow.set(true);
                        pendingAnimator.set(anim);
                    }
                } else if (block.getAlpha() != 0) {
                    if (pendingAnimator.get() != null) {
                        if (!pendingShow.get()) return;
                        pendingAnimator.get().cancel();
                    }
                    ValueAnimator anim = ValueAnimator.ofFloat(block.getAlpha(), 0.0f).setDuration(150);
                    anim.addUpdateListener(a -> block.setAlpha((Float) a.getAnimatedValue()));
                    anim.start();
                    pendingShow.set(false);
                    pendingAnimator.set(anim);
                }
            }
        });
    }

    /**
     * Opens the app's viewer with attachId 0 and an empty photo list.
     */
    public static void showImageViewer(Activity context, ArrayList<Photo> images, int position) {
        showImageViewer(context, images, position, 0, Collections.emptyList());
    }

    public static void showImageViewer(Activity context, ArrayList<Photo> images, int position, int attachId,
                                       List<Integer> photos) {
        ImageViewer viewer = new ImageViewer(context, images, position, attachId, photos);
        viewer.show();
    }
    /**
     * Opens a full-screen viewer over local media paths with an overlay that shows "n of total", a
     * numbered select checkbox, an edit button and a back button. selectedEntries is changed in
     * place, and updateImageCount runs after each select click.
     */
    @SuppressLint("InflateParams")
    public static com.stfalcon.frescoimageviewer.ImageViewer showLocalImageViewer(
            Context context, int position, List<AttachmentsBottomFragment.MediaEntry> entries,
            List<Integer> selectedEntries, Runnable updateImageCount, EditPathCallback editCallback) {
        List<String> urls = new ArrayList<>();
        for (AttachmentsBottomFragment.MediaEntry entry : entries) urls.add(entry.path.toString());
        View overlay = LayoutInflater.from(context).inflate(R.layout.image_overlay_local, null, false);
        TextView tvInfo = overlay.findViewById(R.id.tv_img_from);

        // clear system UI flags while the viewer is shown, restored on dismiss
        View decorView = ((Activity)context).getWindow().getDecorView();
        // The saved flags are restored by the dismiss listener set on the builder.
        int ui = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // Starts at the opening position and is updated by onLocalImageChanged on every page
        // change.
        AtomicInteger currentImage = new AtomicInteger(position);
        CheckBox select = overlay.findViewById(R.id.cb_img_select);
        com.stfalcon.frescoimageviewer.ImageViewer imageViewer = new com.stfalcon.frescoimageviewer.ImageViewer.Builder<>(context, urls)
                .setStartPosition(position).setImageChangeListener(pos -> onLocalImageChanged(tvInfo, context,
                        urls, currentImage, entries, select, selectedEntries, pos)).setOverlayView(overlay)
                .setOnDismissListener(() -> decorView.setSystemUiVisibility(ui)).build();
        ModSTDListener.install(imageViewer);
        ModIVAdapter.install(imageViewer);

        View options = overlay.findViewById(R.id.iv_img_menu);
        // INVISIBLE hides the menu while keeping its space in the overlay.
        options.setVisibility(View.INVISIBLE);

        View edit = overlay.findViewById(R.id.img_edit);
        edit.setOnClickListener(v -> {
            File tmpFile = createTempEdit();
            // The caller gets the save path before the editor starts, so it can find the edited
            // image when EDIT_REQUEST returns.
            editCallback.onEditImage(tmpFile);
            Intent intent = new Intent(v.getContext(), IMGEditActivity.class);
            intent.putExtra("IMAGE_URI", entries.get(currentImage.get()).path);
            intent.putExtra("IMAGE_SAVE_PATH", tmpFile.getAbsolutePath());
            ((Activity)v.getContext()).startActivityForResult(intent, EDIT_REQUEST);
        });

        select.setOnClickListener(v -> {
            AttachmentsBottomFragment.MediaEntry entry = entries.get(currentImage.get());
            // The click has already toggled the box, so isChecked is the new state. Checking adds
            // the id at the end of the list, which gives it the next number.
            if (select.isChecked() && !selectedEntries.contains(entry.id)) {
                selectedEntries.add(entry.id);
                select.setChecked(true);
            } else if (selectedEntries.contains(entry.id)) {
                // The cast makes this remove by value instead of by index.
                selectedEntries.remove((Integer) entry.id);
                select.setChecked(false);
            }
            // The label is the 1-based place in the selection: with [5, 9] selected, entry 9 shows
            // "2". After 5 is removed, 9 shows "1" once its label is set again.
            select.setText(selectedEntries.indexOf(entry.id) != -1 ? String.valueOf(selectedEntries.indexOf(entry.id) + 1) : "");
            updateImageCount.run();
        });
        // Sets the label for the opening image before any page change fires.
        select.setText(selectedEntries.indexOf(entries.get(currentImage.get()).id) != -1 ?
                String.valueOf(selectedEntries.indexOf(entries.get(currentImage.get()).id) + 1) : "");


        imageViewer.show();

        View backButton = overlay.findViewById(R.id.iv_img_back);
        backButton.setOnClickListener(v -> imageViewer.onDismiss());
        return imageViewer;
    }

    /**
     * Refreshes the overlay for the page now shown: the "photo_of" text with 1-based position and
     * total, the shared index used by the edit and select buttons, and the checkbox number and
     * checked state.
     */
    static void onLocalImageChanged(TextView tvFrom, Context context, List<String> urls,
                                    AtomicInteger imageIndex, List<AttachmentsBottomFragment.MediaEntry> entries,
                                    CheckBox selectBox, List<Integer> selectedMedia, int position) {
        tvFrom.setText(context.getResources().getString(R.string.photo_of, position + 1, urls.size()));
        imageIndex.set(position);
        AttachmentsBottomFragment.MediaEntry entry = entries.get(imageIndex.get());
        selectBox.setText(selectedMedia.indexOf(entry.id) != -1 ?
                String.valueOf(selectedMedia.indexOf(entry.id) + 1) : "");
        selectBox.setChecked(selectedMedia.contains(entries.get(position).id));
    }

    /**
     * Creates an empty file in the default temp directory. On IOException it prints the trace and
     * returns null.
     */
    private static File createTempEdit() {
        File tmp = null;
        try {
            tmp = File.createTempFile("photo_edit", ".tmp");
        } catch (IOException e) { e.printStackTrace(); }
        return tmp;
    }

    /**
     * Returns the layout's views to the pool, then adds one thumbnail per attachment, sized by
     * ZhukovLayout and reusing pooled views where createView can.
     */
    public static void buildFlowLayout(FlowLayout layout, ArrayList<ZhukovLayout.ThumbAttachment> attachments,
                                       RecyclableAttachmentViewsPool pool, int angle) {
        pool.recycleAll(layout);
        Context context = layout.getContext();
        // fall back to the posts list width when the layout has no size yet
        int width = layout.getMeasuredWidth() == 0 ? (layout.getWidth() == 0 ? PostUtils.getPostsRecyclerWidth()
                - SVApp.dp(angle * 18) : layout.getWidth()) : layout.getMeasuredWidth();
        // process attachments
        ZhukovLayout.processThumbs(width, width, attachments);
        for (int i = 0; i < attachments.size(); i++) {
            ZhukovLayout.ThumbAttachment attachment = attachments.get(i);
            ZhukovLayout.FixedSizeView thumb = attachment.createView(pool, layout, context);
            View thumbV = (View) thumb;
            int w, h;
            w = attachment.getWidth();
            h = attachment.getHeight();
            // A lone attachment takes the full posts list width, with height from its ratio: 1080
            // px at ratio 1.5 gives 720.
            if (attachments.size() == 1) {
                w = PostUtils.getPostsRecyclerWidth();
                h = (int)(w / attachment.getRatio());
            }
            // Minimum, maximum and fixed size are all set to the same w and h, so the thumbnail
            // keeps exactly that size.
            thumbV.setMinimumHeight(h);
            thumb.setMaxHeight(h);
            thumbV.setMinimumWidth(w);
            thumb.setMaxWidth(w);
            thumb.setFixedSize(w, h);
            FlowLayout.LayoutParams params = FlowLayout.LayoutParams.createLayoutParamsForZhukovsLayout();
            // Flags are copied only when one is set; otherwise the factory defaults stay.
            if (attachment.breakAfter() || attachment.floating()) {
                params.breakAfter = attachment.breakAfter();
                params.floating = attachment.floating();
            }
            thumbV.setLayoutParams(params);
            // The lambda needs an effectively final copy of the loop index; the click gets the
            // whole list and this index.
            int finalI = i;
            thumbV.setOnClickListener(view ->
                    attachment.onClick(context, attachments, finalI));
            layout.addView(thumbV);
        }
    }

    /**
     * Told the save path for an edit before the editor activity starts.
     */
    public interface EditPathCallback {
        void onEditImage(File path);
    }
}
