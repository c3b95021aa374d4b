/*
 * Decides whether a feed item should be hidden as an ad or bait, and fills a LinearLayout with
 * views for a post's attachments. fillAttachments clears the layout and handles photos in one of
 * two ways. With a callback, each photo or GIF becomes its own tile with a remove button.
 * Otherwise the photos go into one shared list, and tapping an image opens a viewer at that index.
 * It then appends views that the holder renders for AttachmentRenderer items, wrapping them with a
 * remove button when a callback is given. The layout is hidden when nothing was added. Image
 * heights scale each photo's widest size to a width taken from the parent view or from the screen.
 */
package unnamed;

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
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

public class AttachmentsLayout {
    /**
     * Filters an item in these cases: ad blocking is on and type is "ads"; bait blocking is on and
     * the caption type starts with "explorebait"; ad blocking is on and the item has marked_as_ads
     * equal to 1 or comes from one fixed source id with text containing "[club"; or the owner's
     * reposts are hidden and the item carries copy_history.
     */
    public static boolean isAdPost(JSONObject item) {
        if (AppSettings.isAdblock() && item.optString("type").equals("ads")) {
            return true;
        }

        // Because && binds tighter than ||, the bait test and the ad test are separate
        // alternatives, each gated by its own setting.
        if (AppSettings.isBlockBaits() && item.has("caption") && item.optJSONObject("caption").optString("type").startsWith("explorebait")
                || AppSettings.isAdblock() && (item.optInt("marked_as_ads") == 1 || (item.optInt("source_id", item.optInt("from_id")) == -31516466 && item.optString("text").contains("[club")))
        ) {
            return true;
        }

        // The owner id falls back from owner_id to source_id to from_id, and is 0 when none is
        // present.
        return RepostHideStore.isHidden(item.optInt("owner_id", item.optInt("source_id", item.optInt("from_id"))))
                && item.has("copy_history");
    }

    /**
     * Shorthand that renders no photo images, no remove buttons and no Video attachments: photos
     * is false and there is no callback.
     */
    public static void fillAttachments(List<Attachment> attachmentsList, LinearLayout layout, AttachmentHolder holder) {
        fillAttachments(attachmentsList, layout, false, holder, null);
    }

    /**
     * A margin of 0 makes photo heights use getMaxPhotoWidth.
     */
    public static void fillAttachments(List<Attachment> attachmentsList, LinearLayout layout, boolean photos, AttachmentHolder holder, AttachmentCallback callback) {
        fillAttachments(attachmentsList, layout, photos, holder, callback, 0);
    }

    /**
     * A horizontalMargin of 1 sizes photos for the screen width minus 100dp, and any other
     * positive value for the width minus 144dp. Video attachments are rendered only when photos is
     * true.
     */
    public static void fillAttachments(List<Attachment> attachmentsList, LinearLayout layout, boolean photos, AttachmentHolder holder, AttachmentCallback callback, int horizontalMargin) {
        // The layout may already hold views from an earlier fill, so it is cleared first; shown
        // records whether anything visible was added.
        layout.removeAllViews();
        boolean shown = false;
        // Editing mode: every photo, GIF (wrapped as a Photo) or PhotoAttachment2 gets its own
        // tile whose remove button reports to the callback.
        if (photos && callback != null) {
            for (Attachment attachment : attachmentsList) {
                if (attachment instanceof PhotoAttachment2) {
                    addPhotoItem(((PhotoAttachment2) attachment).photo, layout, holder, attachment, callback);
                    shown = true;
                } else if (attachment instanceof GifDocument) {
                    GifDocument item = (GifDocument) attachment;
                    addPhotoItem(new Photo(item), layout, holder, attachment, callback);
                    shown = true;
                } else if (attachment instanceof PhotoAttachment) {
                    addPhotoItem(((PhotoAttachment) attachment).photo, layout, holder, attachment, callback);
                    shown = true;
                }
            }
        } else {
            // Viewing mode: all click listeners share photoCollection, so the viewer can page
            // through every collected image.
            ArrayList<Photo> photoCollection = new ArrayList<>();
            if (photos) {
                for (Attachment attachment : attachmentsList) {
                    if (attachment instanceof GifDocument) {
                        GifDocument item = (GifDocument) attachment;
                        photoCollection.add(new Photo(item));
                        shown = true;
                    } else if (attachment instanceof PhotoAttachment) {
                        photoCollection.add(((PhotoAttachment) attachment).photo);
                        shown = true;
                    }
                }
            }
            // idx is the child index of the first image; it is 0 after removeAllViews. Photo i
            // therefore sits at child idx + i, which createPhotoHolder relies on.
            int idx = layout.getChildCount();
            for (int i = 0; i < photoCollection.size(); i++) {
                int currentIdx = i;
                Photo.PhotoSize ps = photoCollection.get(i).getWidest();
                SimpleDraweeView imageView = holder.obtainImageView(layout.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setController(
                        Fresco.newDraweeControllerBuilder().setUri(ps.url).setAutoPlayAnimations(true).build()
                );
                DrawableUtils.applyPlaceholder(imageView.getHierarchy());
                // Height scales the widest size to the target width. For example, a width of 1014
                // px and a 1280x720 size give 1014 * 720 / 1280 = 570 px.
                int imageHeight = (int) (((float) (horizontalMargin > 0 ? getPhotoWidth(horizontalMargin) : getMaxPhotoWidth()) * ps.height) / ps.width);
                imageView.setOnClickListener(v -> openPhotoViewer(layout, idx, photoCollection, currentIdx, v));
                // Every image gets a 4dp top margin, and only the last one gets a 12dp bottom
                // margin to set it apart from the views that follow.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
                params.topMargin = SVApp.dpToPx(4);
                if (i == photoCollection.size() - 1)
                    params.bottomMargin = SVApp.dpToPx(12);
                layout.addView(imageView, params);
            }
        }

        // Second pass, in list order after any images: the holder may return null, which adds
        // nothing and does not count as shown.
        for (Attachment attachment : attachmentsList) {
            View v = null;
            if (attachment instanceof AttachmentRenderer && (!(attachment instanceof Video) || photos)) {
                v = holder.obtainView((AttachmentRenderer) attachment, layout);
                if (v == null) {
                    continue;
                }
            } else {
                continue;
            }
            shown = true;
            if (callback != null)
                v = wrapWithRemoveButton(v, holder, attachment, callback);
            layout.addView(v);
        }
        layout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives the viewer the on-screen item for a photo index by offsetting it with idx among the
     * layout's children.
     */
    private static PhotoViewerOverlay.ItemRect createPhotoHolder(LinearLayout layout, int idx, int index) {
        return new PhotoViewerOverlay.ItemRect(layout.getChildAt(idx + index));
    }

    private static void openPhotoViewer(LinearLayout layout, int idx, ArrayList<Photo> photoCollection, int index, View v) {
        // The layout's context is cast to Activity, so the layout must live in an Activity.
        UiHelper.showPhotoPreview((Activity) layout.getContext(), photoIndex -> createPhotoHolder(layout, idx, photoIndex), photoCollection, index);
    }


    /**
     * Builds one removable photo tile and appends it to parent. Tapping the image opens only that
     * photo; the remove button notifies the callback and recycles the tile.
     */
    private static void addPhotoItem(Photo photo, LinearLayout parent, AttachmentHolder holder, Attachment attachment, AttachmentCallback callback) {
        Photo.PhotoSize ps = photo.getWidest();
        SimpleDraweeView imageView = holder.obtainImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setController(
                Fresco.newDraweeControllerBuilder().setUri(ps.url).setAutoPlayAnimations(true).build()
        );
        DrawableUtils.applyPlaceholder(imageView.getHierarchy());
        // The height uses the parent's current width, not a screen-based width as in viewing mode.
        int imageHeight = (int) (((float) parent.getWidth() * ps.height) / ps.width);
        imageView.setOnClickListener(v -> openSinglePhoto(parent, photo, v));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
        params.topMargin = SVApp.dpToPx(4);
        params.bottomMargin = SVApp.dpToPx(8);
        View holderView = holder.obtainPhotoRemovableView(imageView.getContext());
        ((FrameLayout) holderView.findViewById(R.id.container)).addView(imageView, params);
        holderView.findViewById(R.id.remove).setOnClickListener(v -> removeAttachmentFromPhoto(callback, attachment, holderView, holder, v));
        parent.addView(holderView);
    }

    private static void openSinglePhoto(LinearLayout layout, Photo photo, View v) {
        ArrayList<Photo> list = new ArrayList<>(Collections.singletonList(photo));
        UiHelper.showPhotoPreview((Activity) layout.getContext(), null, list, 0);
    }


    /**
     * The callback is told first, then the tile is detached from its parent and returned to the
     * holder for reuse.
     */
    private static void removeAttachmentFromPhoto(AttachmentCallback callback, Attachment attachment, View holderView, AttachmentHolder holder, View v) {
        callback.onAttachmentRemoved(attachment);
        ((ViewGroup) holderView.getParent()).removeView(holderView);
        holder.recycleRemovableView(holderView);
    }

    /**
     * Puts v into the container of a reusable removable view, whose remove button drops the
     * attachment through removeAttachment.
     */
    private static View wrapWithRemoveButton(View v, AttachmentHolder holder, Attachment attachment, AttachmentCallback callback) {
        View holderView = holder.obtainRemovableView(v.getContext());
        ((FrameLayout) holderView.findViewById(R.id.container)).addView(v);
        holderView.findViewById(R.id.remove).setOnClickListener(view -> removeAttachment(callback, attachment, holderView, holder, view));
        return holderView;
    }

    private static void removeAttachment(AttachmentCallback callback, Attachment attachment, View holderView, AttachmentHolder holder, View v) {
        callback.onAttachmentRemoved(attachment);
        ((ViewGroup) holderView.getParent()).removeView(holderView);
        holder.recycleRemovableView(holderView);
    }

    /**
     * Real display width minus 100dp for margin 1, otherwise minus 144dp; for example, 1080 px at
     * density 3 gives 1080 - 300 = 780 px.
     */
    private static int getPhotoWidth(int margin) {
        Display display = ((WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        if (margin == 1) {
            return size.x - SVApp.dpToPx(100);
        } else {
            return size.x - SVApp.dpToPx(144);
        }
    }

    /**
     * Shorter screen side minus 24dp, capped at 640dp. At 1080x2340 px and density 2.75 this gives
     * min(1080 - 66, 1760) = 1014 px.
     */
    public static int getMaxPhotoWidth() {
        Display display = ((WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        //noinspection SuspiciousNameCombination
        return Math.min(Math.min(size.x, size.y) - SVApp.dpToPx(24), SVApp.dpToPx(640));
    }
}
