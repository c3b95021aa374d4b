/*
 * Lays out and decorates screens. fitNavigation splits a FrameLayout's width into equal
 * side-by-side slots. The two shadow helpers each attach a scroll listener that shares a pending
 * animator and a direction flag: a fade already running the wanted way is left alone, one running
 * the other way is cancelled, and a new 150 ms fade starts from the current alpha. One viewer
 * passes Photo objects to an activity. The other shows MediaEntry paths with a checkbox that edits
 * the caller's checkedIds.
 */
package ru.quavorio.sovalite.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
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

import com.stfalcon.frescoimageviewer.ImageViewer;
import com.stfalcon.frescoimageviewer.ModIVAdapter;
import com.stfalcon.frescoimageviewer.ModSTDListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.activities.VkImageViewerActivity;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.writebar.PhotoAttachTab;

public class ViewUtils {

    public static void fitNavigation(FrameLayout frameLayout) {
        final int childCount = frameLayout.getChildCount();
        int frameWidth = frameLayout.getMeasuredWidth();
        // A width of 0 means the layout has not been measured yet, so the full display width is
        // used instead.
        if (frameWidth == 0) { // not measured, we need to measure it manually
            WindowManager wm = (WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            frameWidth = size.x;
        }
        // Needs at least one child, or the division throws ArithmeticException, and each child
        // must use MarginLayoutParams. With 1080 px and 4 children, each gets 270 px at left
        // margins 0, 270, 540 and 810. Remainder pixels from an uneven split stay unused at the
        // right.
        final int childWidth = frameWidth / childCount;
        for (int i = 0; i < childCount; i++) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frameLayout.getChildAt(i).getLayoutParams();
            params.width = childWidth;
            params.leftMargin = childWidth * i;
        }
    }

    public static void applyToolbarTitle(TextView title) {
        title.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
    }

    public static void attachShadowBottom(RecyclerView recyclerView, ImageView shadow) {
        shadow.setAlpha(0f);
        final AtomicReference<ValueAnimator> pendingAnimation = new AtomicReference<>(null);
        final AtomicBoolean appearing = new AtomicBoolean(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The shadow is hidden once the last visible item is one of the last two adapter
                // positions: with 20 items, position 18 or 19 hides it. This needs a
                // LinearLayoutManager and an attached adapter.
                if (lm.findLastVisibleItemPosition() >= recyclerView.getAdapter().getItemCount() - 2) {//disappear
                    if (shadow.getAlpha() != 0f) {
                        if (pendingAnimation.get() != null) {
                            // A fade-out is already running, so it is left to finish instead of
                            // restarting; a running fade-in is cancelled first.
                            if (!appearing.get()) return;
                            pendingAnimation.get().cancel();
                        }
                        // Starting from the current alpha keeps an interrupted fade continuous.
                        // This animator has no end listener, so its reference stays in
                        // pendingAnimation after it finishes. The next fade-in then cancels it,
                        // which has no effect on a finished animator.
                        ValueAnimator va = ValueAnimator.ofFloat(shadow.getAlpha(), 0f).setDuration(150);
                        va.addUpdateListener(animation -> shadow.setAlpha((float) animation.getAnimatedValue()));
                        va.start();
                        appearing.set(false);
                        pendingAnimation.set(va);
                    }
                } else { //appear
                    if (shadow.getAlpha() != 1f) {
                        if (pendingAnimation.get() != null) {
                            if (appearing.get()) return;
                            pendingAnimation.get().cancel();
                        }
                        ValueAnimator va = ValueAnimator.ofFloat(shadow.getAlpha(), 1f).setDuration(150);
                        va.addUpdateListener(animation -> shadow.setAlpha((float) animation.getAnimatedValue()));
                        // Clearing the reference on end, which also runs after cancel(), lets
                        // later checks see that no fade-in is pending.
                        va.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pendingAnimation.set(null);
                            }
                        });
                        va.start();
                        appearing.set(true);
                        pendingAnimation.set(va);
                    }
                }
            }
        });
    }

    public static void attachShadow(RecyclerView recyclerView, ImageView shadow) {
        shadow.setAlpha(0f);
        final AtomicReference<ValueAnimator> pendingAnimation = new AtomicReference<>(null);
        final AtomicBoolean appearing = new AtomicBoolean(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView1, int dx, int dy) {
                // The shadow shows only when the list has left the top: the scroll offset is
                // non-zero and the first fully visible item is not position 0. This reads the
                // captured recyclerView, not the callback's recyclerView1.
                if ((recyclerView.computeVerticalScrollOffset() != 0) && ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() != 0) {//appear
                    if (shadow.getAlpha() != 1f) {
                        if (pendingAnimation.get() != null) {
                            if (appearing.get()) return;
                            pendingAnimation.get().cancel();
                        }
                        ValueAnimator va = ValueAnimator.ofFloat(shadow.getAlpha(), 1f).setDuration(150);
                        va.addUpdateListener(animation -> shadow.setAlpha((float) animation.getAnimatedValue()));
                        va.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pendingAnimation.set(null);
                            }
                        });
                        va.start();
                        appearing.set(true);
                        pendingAnimation.set(va);
                    }
                } else { //disappear
                    if (shadow.getAlpha() != 0f) {
                        // Same skip-or-cancel rule as above. The fade-out reference is kept after
                        // it ends and is cancelled by the next fade-in.
                        if (pendingAnimation.get() != null) {
                            if (!appearing.get()) return;
                            pendingAnimation.get().cancel();
                        }
                        ValueAnimator va = ValueAnimator.ofFloat(shadow.getAlpha(), 0f).setDuration(150);
                        va.addUpdateListener(animation -> shadow.setAlpha((float) animation.getAnimatedValue()));
                        va.start();
                        appearing.set(false);
                        pendingAnimation.set(va);
                    }
                }
            }
        });
    }

    public static void showImageViewer(Context from, ArrayList<Photo> photos, int startPos) {
        VkImageViewerActivity.start(from, photos, startPos);
    }

    public static void showLocalImageViewer(Context from, int startPos, List<PhotoAttachTab.MediaEntry> entries, List<Integer> checkedIds, Runnable onChanged) {
        List<String> urls = new ArrayList<>();
        for (PhotoAttachTab.MediaEntry entry : entries) {
            // Paths are collected in the same order as entries, so a viewer position indexes both
            // lists.
            urls.add(entry.path.toString());
        }

        View layout = LayoutInflater.from(from).inflate(R.layout.image_overlay, null, false);
        TextView title = layout.findViewById(R.id.tv_img_from);


        // from must be an Activity. The current system UI flags are saved and then cleared while
        // the viewer is open, and the dismiss listener restores them.
        View decorView = ((Activity) from).getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); //disable fullscreen/immersive mode

        // Holds the shown position: the image change listener writes it and the checkbox click
        // handler reads it.
        AtomicInteger atUrl = new AtomicInteger(startPos);

        CheckBox checkBox = layout.findViewById(R.id.cb_img_select);

        ImageViewer viewer = new ImageViewer.Builder<>(from, urls)
                .setStartPosition(startPos)
                .setImageChangeListener(pos -> {
                    // The title uses a 1-based position: the third of 10 images passes 3 and 10 to
                    // photo_of.
                    title.setText(from.getResources().getString(R.string.photo_of, (pos + 1), urls.size()));
                    atUrl.set(pos);
                    PhotoAttachTab.MediaEntry ph = entries.get(atUrl.get());
                    // The checkbox text is the entry's 1-based order in checkedIds: with
                    // checkedIds [7, 3], entry id 3 shows 2, and an unselected entry shows no
                    // text.
                    checkBox.setText(checkedIds.indexOf(ph.id) != -1 ? String.valueOf(checkedIds.indexOf(ph.id) + 1) : "");
                    checkBox.setChecked(checkedIds.contains(entries.get(pos).id));
                })
                .setOverlayView(layout)
                .setOnDismissListener(() -> {
                    decorView.setSystemUiVisibility(uiOptions);
                })
                .build();
        ModSTDListener.install(viewer);
        ModIVAdapter.install(viewer);

        layout.findViewById(R.id.iv_img_menu).setVisibility(View.INVISIBLE);



        checkBox.setOnClickListener(v -> {
            PhotoAttachTab.MediaEntry ph = entries.get(atUrl.get());
            // A newly checked entry is appended and so gets the next order number. Unchecking
            // removes it, and later selections move down by one. If neither condition holds, the
            // list is unchanged but onChanged still runs.
            if (checkBox.isChecked() && !checkedIds.contains(ph.id)) {
                checkedIds.add(ph.id);
                checkBox.setChecked(true);
            } else if (checkedIds.contains(ph.id)) {
                // The cast to Integer selects List.remove(Object), which removes the id value
                // rather than the element at index ph.id.
                checkedIds.remove((Integer) ph.id);
                checkBox.setChecked(false);
            }

            checkBox.setText(checkedIds.indexOf(ph.id) != -1 ? String.valueOf(checkedIds.indexOf(ph.id) + 1) : "");

            onChanged.run();
        });
        // Sets the order text for the start position before the viewer is shown.
        PhotoAttachTab.MediaEntry ph = entries.get(atUrl.get());
        checkBox.setText(checkedIds.indexOf(ph.id) != -1 ? String.valueOf(checkedIds.indexOf(ph.id) + 1) : "");

        viewer.show();

        layout.findViewById(R.id.iv_img_back).setOnClickListener(v -> {
            viewer.onDismiss();
        });
    }
}
