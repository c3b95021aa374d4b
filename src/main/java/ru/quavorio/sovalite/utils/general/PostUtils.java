/*
 * Decides which feed items to hide and builds a post's attachment views inside a LinearLayout.
 * filter checks a post's JSON against the ad, bait and repost-hiding preferences. bindAttachments
 * clears the container. In edit mode with a callback it wraps each photo or GIF in a removable
 * frame through addWrappedPhoto; otherwise it lays out the collected photos scaled to
 * getPostsRecyclerWidth. Both paths then add pooled views for the other recyclable attachments,
 * wrapped by wrapView when a callback exists, and the container is hidden when nothing was added.
 */
package ru.quavorio.sovalite.utils.general;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.GifAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.RecyclableAttachment;
import ru.quavorio.sovalite.attachments.Video;
import ru.quavorio.sovalite.attachments.pending.PendingPhotoAttachment;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.databases.RepostHideDb;
import ru.quavorio.sovalite.writebar.AttachmentCallback;

public class PostUtils {
    /**
     * Returns true when the item should be hidden from the feed, and false when no rule matches.
     */
    public static boolean filter(JSONObject obj) {
        if (Prefs.isAdBlockEnabled() && obj.optString("type").equals("ads")) {
            return true;
        }
        // Bait captions are matched by a type prefix. Because && binds tighter than ||, ad
        // blocking drops an item either when marked_as_ads is 1 or when its source id (source_id,
        // falling back to from_id) is -31516466 and its text contains "[club".
        if ((Prefs.isBaitBlockEnabled() && obj.has("caption") && obj.optJSONObject("caption").optString("type").startsWith("explorebait"))
                || (Prefs.isAdBlockEnabled() && (obj.optInt("marked_as_ads") == 1 || obj.optInt("source_id", obj.optInt("from_id")) == -31516466 && obj.optString("text").contains("[club")))) {
            return true;
        }
        // The id prefers owner_id, then source_id, then from_id; items carrying copy_history are
        // hidden when hiding is enabled for that id.
        int from = obj.optInt("owner_id", obj.optInt("source_id", obj.optInt("from_id")));
        if (RepostHideDb.isHideEnabled(from) && obj.has("copy_history")) {
            return true;
        }
        return false;
    }

    public static void bindAttachments(List<Attachment> attachments, final LinearLayout container, RecyclableAttachmentViewsPool pool) {
        bindAttachments(attachments, container, false, pool, null);
    }

    public static void bindAttachments(List<Attachment> attachments, final LinearLayout container, boolean edit,
                                       RecyclableAttachmentViewsPool pool, AttachmentCallback callback) {
        // The container can be reused, so old children are removed first; imgAdded records whether
        // anything was added and sets the final visibility.
        container.removeAllViews();
        boolean imgAdded = false;
        // The type checks run in order, so an attachment matching more than one branch takes the
        // first. Each match gets its own removable wrapper.
        if (edit && callback != null) {
            for (Attachment attachment : attachments) {
                if (attachment instanceof PendingPhotoAttachment) {
                    PendingPhotoAttachment photoAttachment = (PendingPhotoAttachment) attachment;
                    addWrappedPhoto(photoAttachment.photo, container, pool, attachment, callback);
                    imgAdded = true;
                } else if (attachment instanceof GifAttachment) {
                    GifAttachment gifAttachment = (GifAttachment) attachment;
                    addWrappedPhoto(new Photo(gifAttachment), container, pool, attachment, callback);
                    imgAdded = true;
                } else if (attachment instanceof PhotoAttachment) {
                    PhotoAttachment photoAttachment = (PhotoAttachment) attachment;
                    addWrappedPhoto(photoAttachment.photo, container, pool, attachment, callback);
                    imgAdded = true;
                }
            }
        } else {
            // Photos are collected only when edit is true without a callback; when edit is false
            // the list stays empty and the loop below adds no photo views.
            final ArrayList<Photo> photos = new ArrayList<>();
            if (edit) {
                for (Attachment attachment : attachments) {
                    if (attachment instanceof GifAttachment) {
                        GifAttachment gifAttachment = (GifAttachment) attachment;
                        photos.add(new Photo(gifAttachment));
                        imgAdded = true;
                    } else if (attachment instanceof PhotoAttachment) {
                        PhotoAttachment photoAttachment = (PhotoAttachment) attachment;
                        photos.add(photoAttachment.photo);
                        imgAdded = true;
                    }
                }
            }
            for (int i = 0; i < photos.size(); i++) {
                final Photo.PhotoVariant photo = photos.get(i).getMaxVariantByWidth();
                SimpleDraweeView photoView = pool.createRecyclablePhoto(container.getContext());
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photoView.setController(Fresco.newDraweeControllerBuilder()
                        .setUri(photo.url)
                        .setAutoPlayAnimations(true)
                        .build());
                DrawableUtils.applyLoader(photoView.getHierarchy());
                // Scales the widest variant to the recycler width to keep its aspect ratio: a 1000
                // px width and an 800x600 variant give 1000*600/800 = 750 px.
                final int height = (int) ((float) (getPostsRecyclerWidth()) * photo.height / photo.width);
                int index = i;
                // index is an effectively final copy of i for the lambda; a tap opens the viewer
                // on the whole photo list at this position.
                photoView.setOnClickListener(v -> ViewUtils.showImageViewer((Activity) container.getContext(), photos, index));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                layoutParams.topMargin = SVApp.dp(4);
                // Only the last photo gets the 12dp bottom margin, which separates the photo block
                // from what follows.
                if (i == photos.size() - 1) layoutParams.bottomMargin = SVApp.dp(12);
                container.addView(photoView, layoutParams);
            }
        }
        for (Attachment attachment : attachments) {
            // Other recyclable attachments come from the pool, and videos are added only in edit
            // mode. A null view from the pool is skipped and does not count toward visibility.
            if (attachment instanceof RecyclableAttachment && (!(attachment instanceof Video) || edit)) {
                View attachView = pool.createOrBindAttachment((RecyclableAttachment) attachment, container);
                if (attachView != null) {
                    if (callback != null) {
                        attachView = wrapView(attachView, pool, attachment, callback);
                    }
                    container.addView(attachView);
                    imgAdded = true;
                }
            }
        }
        container.setVisibility(imgAdded ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts one photo inside a pooled wrapper that has a remove button. The height comes from the
     * container's current width, not the recycler width: a 600 px container and a 1200x900 variant
     * give 450 px. A tap opens the viewer on this photo alone.
     */
    private static void addWrappedPhoto(Photo photo, final LinearLayout container, RecyclableAttachmentViewsPool pool,
                                 Attachment attachment, AttachmentCallback callback) {
        Photo.PhotoVariant variant = photo.getMaxVariantByWidth();
        SimpleDraweeView photoView = pool.createRecyclablePhoto(container.getContext());
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(variant.url)
                .setAutoPlayAnimations(true)
                .build());
        DrawableUtils.applyLoader(photoView.getHierarchy());
        final int height = (int) ((float) (container.getWidth()) * variant.height / variant.width);
        photoView.setOnClickListener(v -> ViewUtils.showImageViewer((Activity) container.getContext(), new ArrayList<Photo>(Collections.singletonList(photo)), 0));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.topMargin = SVApp.dp(4);
        layoutParams.bottomMargin = SVApp.dp(8);
        View wrapper = pool.createRecyclableAttachPhotoWrapper(photoView.getContext());
        ((FrameLayout) wrapper.findViewById(R.id.attach_container)).addView(photoView, layoutParams);
        // Removal tells the callback first, then detaches the wrapper from its parent and hands it
        // back to the pool for reuse.
        wrapper.findViewById(R.id.post_create_remove_attach).setOnClickListener(v -> {
            callback.removeAttachment(attachment);
            ((ViewGroup)wrapper.getParent()).removeView(wrapper);
            pool.recycle(wrapper);
        });
        container.addView(wrapper);

    }

    /**
     * Gives an already bound attachment view the same pooled frame and remove behaviour as
     * addWrappedPhoto, and returns the wrapper for the caller to add.
     */
    private static View wrapView(View attachment, RecyclableAttachmentViewsPool pool, Attachment attach, AttachmentCallback callback) {
        View wrapper = pool.createRecyclableAttachWrapper(attachment.getContext());
        ((FrameLayout) wrapper.findViewById(R.id.attach_container)).addView(attachment);
        wrapper.findViewById(R.id.post_create_remove_attach).setOnClickListener(v -> {
           callback.removeAttachment(attach);
           ((ViewGroup)wrapper.getParent()).removeView(wrapper);
           pool.recycle(wrapper);
        });
        return wrapper;
    }

    /**
     * Takes the shorter side of the real display size, so the result is the same in both
     * orientations. It subtracts 24dp and caps the result at 640dp: if the side is 1080 px, dp(24)
     * is 72 and dp(640) is 1920, the width is 1008.
     */
    public static int getPostsRecyclerWidth() {
        WindowManager windowManager = (WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = Math.min(size.x, size.y);
        return Math.min(width - SVApp.dp(24), SVApp.dp(640));
    }
}
