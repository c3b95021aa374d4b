/*
 * Helps the news feed decide, from a post's JSON, whether bait or ad blocking in Prefs should drop
 * it, and fills a post's attachment container. Binding first clears the container, then optionally
 * adds full-width photo thumbnails sized to the screen width. It then appends recyclable
 * attachment views from the shared pool and hides the container when nothing was added.
 */
package ru.quavorio.sovalite.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.RecyclableAttachment;
import ru.quavorio.sovalite.attachments.views.RecyclableAttachmentViewsPool;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.news.Owner;

public class PostUtils {

    /**
     * True means the post is filtered. With bait blocking, that is a caption whose type starts
     * with explorebait. With ad blocking, it is marked_as_ads equal to 1, or a source_id (from_id
     * when absent) of -31516466 with text containing [club.
     */
    public static boolean filter(JSONObject jsonObject) {
        return (Prefs.isBaitBlockEnabled() && jsonObject.has("caption") && jsonObject.optJSONObject("caption").optString("type").startsWith("explorebait")) ||
                (Prefs.isAdBlockEnabled() && (jsonObject.optInt("marked_as_ads") == 1 ||
                        (jsonObject.optInt("source_id", jsonObject.optInt("from_id")) == -31516466 && jsonObject.optString("text").contains("[club"))));
    }

    public static void bindAttachments(List<Attachment> attachments, LinearLayout attachmentsView, SparseArray<Owner> profiles,
                                       SparseArray<Owner> groups, RecyclableAttachmentViewsPool pool) {
        // Passes alwaysThumb as false, so no photo thumbnails are built.
        bindAttachments(attachments, attachmentsView, profiles, groups, false, pool);
    }

    public static void bindAttachments(List<Attachment> attachments, LinearLayout attachmentsView, SparseArray<Owner> profiles,
                                       SparseArray<Owner> groups, boolean alwaysThumb, RecyclableAttachmentViewsPool pool) {
        // Clearing first lets a reused container be rebound without stacking old views.
        attachmentsView.removeAllViews();
        boolean hasAttachments = false;
        List<Photo> photos = new ArrayList<>();
        // Photos are collected only when alwaysThumb is set; otherwise this list stays empty.
        for (Attachment a : attachments) {
            if (alwaysThumb)
                if (a instanceof PhotoAttachment) {
                    photos.add(((PhotoAttachment) a).photo);
                    hasAttachments = true;
                }
        }
        for (int i = 0; i < photos.size(); i++) {
            Photo photo = photos.get(i);
            Photo.PhotoVariant variant = photo.getMaxVariantByWidth();
            SimpleDraweeView postPhotoView = pool.createRecyclablePhoto(attachmentsView.getContext());
            postPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            postPhotoView.setImageURI(variant.url);
            // Height keeps the variant's aspect ratio at full screen width; 1080px wide and a
            // 1280x720 variant give 607px.
            int height = (int) ((float) getPostsRecyclerWidth() * (float) variant.height / (float) variant.width);
            int finalI = i;
            postPhotoView.setOnClickListener((View v) -> ViewUtils.showImageViewer(attachmentsView.getContext(), photos, finalI));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            lp.topMargin = SVApp.dp(4);
            // Each photo gets 4dp above it, and only the last one gets 4dp below.
            if (i == photos.size() - 1)
                lp.bottomMargin = SVApp.dp(4);
            attachmentsView.addView(postPhotoView, lp);
        }
        for (Attachment a : attachments) {
            if (a instanceof RecyclableAttachment) {
                View v = pool.createOrBindAttachment(((RecyclableAttachment) a), attachmentsView);
                // A null view is skipped and does not mark the post as having attachments.
                if (v == null) continue;
                attachmentsView.addView(v);
                hasAttachments = true;
            }
        }
        attachmentsView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the default display's width in pixels, which photo heights are scaled against.
     */
    public static int getPostsRecyclerWidth() {
        WindowManager wm = ((WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
