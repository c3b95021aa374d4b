/*
 * Builds the attachment area of a chat message bubble and holds app-wide sticker group state.
 * buildAttachmentsAt first lays out photo-like attachments as a two-column FlowLayout grid, with
 * corner radii chosen by message direction and flags. It then adds full-width attachment views and
 * forwarded messages at the given depth. The sticker half keeps static lists: loadActive fetches
 * the active set, rebuildAll merges local packs and fetched groups into allGroups, and
 * rebuildIndex maps positions to groups, so the index must be rebuilt after allGroups. loadGroup
 * acquires a group and then calls loadActive, and search reads keywordGroups and localGroups.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.view.UploadDraweeView;
import ru.quavorio.sovalite.view.photo.PhotoViewerOverlay;

public class AttachmentsLayouts {

    /**
     * Depth 0 gives the full bubble width and the 12dp start padding on forwarded messages.
     */
    public static boolean buildAttachments(AttachmentHolder holder, Message2 message, boolean isOutTail, List<Attachment> attachments, LinearLayout msgAttachments) {
        return buildAttachmentsAt(holder, message, isOutTail, attachments, msgAttachments, 0);
    }

    /**
     * Picks one of ten theme colours by the last decimal digit of the absolute value, e.g. 23 and
     * -13 both take case 3. Digit 0 takes the value after the switch, and so does
     * Integer.MIN_VALUE, which stays negative under Math.abs and leaves remainder -8.
     */
    public static int getPluralStyle(int px) {
        switch (Math.abs(px) % 10) {
            case 1:
                return SVApp.resolveColor(2130969139);
            case 2:
                return SVApp.resolveColor(2130969140);
            case 3:
                return SVApp.resolveColor(2130969141);
            case 4:
                return SVApp.resolveColor(2130969142);
            case 5:
                return SVApp.resolveColor(2130969143);
            case 6:
                return SVApp.resolveColor(2130969144);
            case 7:
                return SVApp.resolveColor(2130969145);
            case 8:
                return SVApp.resolveColor(2130969146);
            case 9:
                return SVApp.resolveColor(2130969138);
        }
        return SVApp.resolveColor(2130969137);
    }

    /**
     * False if the message cannot be deleted for all, or if it holds a voice message or a call.
     */
    public static boolean isEditable(Message2 message, int peerId) {
        // The single message goes in with an empty second list and the last flag true. If that
        // check fails, the attachments are not looked at.
        if (!ForwardActionSheet.canDeleteForAll(Collections.singletonList(message), Collections.emptyList(), peerId, true)) {
            return false;
        }
        for (Attachment a : message.attachments) {
            if (a instanceof AudioMessage || a instanceof Call2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether anything was added and shows or hides msgAttachments to match. Photos are
     * read from message.attachments, while full-width renderers come from the attachments
     * parameter, so the two lists can differ.
     */
    public static boolean buildAttachmentsAt(AttachmentHolder holder, Message2 message, boolean isOutTail, List<Attachment> attachments, LinearLayout msgAttachments, int depth) {
        boolean attachmentsAdded = false;
        ArrayList<Photo> photos = new ArrayList<>();
        // Each attachment lands in at most one branch, tested in this order. A GifDocument is
        // wrapped in a new Photo, and a VideoAttachment contributes its video field.
        for (Attachment a : message.attachments) {
            if (a instanceof PhotoAttachment2) {
                photos.add(((PhotoAttachment2) a).photo);
            } else if (a instanceof PhotoAttachment) {
                photos.add(((PhotoAttachment) a).photo);
            } else if (a instanceof GifDocument) {
                photos.add(new Photo((GifDocument) a));
            } else if (a instanceof VideoAttachment) {
                photos.add(((VideoAttachment) a).video);
            }
        }
        // The grid shows photos in reverse attachment order, and the index given to the viewer
        // refers to this reversed list.
        Collections.reverse(photos);
        // flat selects the first rounding layout below and is also passed to every attachment view
        // created later.
        boolean flat = isOutTail && !AppSettings.isFlatMessageStyle();
        if (!photos.isEmpty()) {
            attachmentsAdded = true;
            int photo_count = photos.size();
            // Rounds the count up to even, so max_count is the number of two-photo rows: 3 photos
            // give 4 and 2 rows, 5 give 6 and 3 rows.
            while (photo_count % 2 != 0) {
                photo_count++;
            }
            final int max_count = photo_count / 2;
            // Each nesting level narrows the grid by 60dp, e.g. depth 2 takes 120dp off the
            // maximum bubble width.
            final int view_width =
                    (SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_bubble_max_width)
                            - SVApp.dpToPx(60f) * depth);
            FlowLayout photoLayout = new FlowLayout(SVApp.instance);
            photoLayout.setLayoutParams(new FrameLayout.LayoutParams(view_width, ViewGroup.LayoutParams.WRAP_CONTENT));
            photoLayout.setGravity(Gravity.FILL);
            photoLayout.setWeightDefault(1);
            for (int i = 0; i < photos.size(); i++) {
                // row of this photo, counted from 1
                int count = i + 1;
                // Traced: i=0 and 1 give row 1, i=2 and 3 give row 2, i=4 gives row 3.
                while (count % 2 != 0) {
                    count++;
                }
                count /= 2;
                Photo photo = photos.get(i);
                UploadDraweeView drawee = holder.createDrawee(msgAttachments.getContext());
                drawee.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The id joins owner and photo with an underscore, e.g. ownerId 5 and photoId 7
                // give 5_7. The upload id is added only when selectedIndex is not -1.
                drawee.putAttachment("photo_id", photo.ownerId + "_" + photo.photoId);
                if (photo.selectedIndex != -1)
                    drawee.putAttachment("photo_upload_id", String.valueOf(photo.selectedIndex));
                GenericDraweeHierarchy hierarchy = drawee.getHierarchy();
                Resources resources = SVApp.instance.getResources();
                final int photo_corners_normal = resources.getDimensionPixelSize(R.dimen.message_photo_corners_normal);
                final int photo_corners_tail = resources.getDimensionPixelSize(R.dimen.message_photo_corners_tail);
                // The tail column is 1 for outgoing and 0 for incoming messages. tail_top and
                // tail_bottom hold only in that column, on the first or last row, when flags.isLoaded or
                // flags.isPinned is set.
                boolean tail_top = message.flags.isLoaded && count == 1 && i % 2 == (message.out ? 1 : 0);
                boolean tail_bottom = message.flags.isPinned && count == max_count && i % 2 == (message.out ? 1 : 0);
                // corner_top_tail is false only on the first row, for a photo outside the tail
                // column or at index size-2 (outgoing) or size-1 (incoming). corner_bottom_tail
                // does the same on the last row. For an incoming message with 3 photos, i=0 is in
                // column 0 and not index 2, so corner_top_tail is true; i=1 is outside the column,
                // so it is false.
                boolean corner_top_tail = !((i % 2 != (message.out ? 1 : 0) || i == photos.size() - (message.out ? 2 : 1)) && count == 1);
                boolean corner_bottom_tail = !((i % 2 != (message.out ? 1 : 0) || i == photos.size() - (message.out ? 2 : 1)) && count == max_count);
                // The height keeps the chosen size's aspect ratio at the grid width, e.g. width
                // 600 with a 400x300 size gives 450.
                Photo.PhotoSize size = photo.findByWidth(view_width);
                int height = (int) ((float) view_width * size.height / size.width);
                // Height is capped at max(420 - 80 per row, 240) dp: one row allows 340dp, two
                // rows 260dp, three or more 240dp.
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.min(SVApp.dpToPx(Math.max(420 - (max_count * 80f), 240f)), height));
                // Even indices start a new row. The 0.5dp margins leave hairline gaps: none above
                // the first photo, none at a row's left edge, and none after a row's right photo
                // or the last photo.
                layoutParams.setNewLine(i % 2 == 0);
                layoutParams.topMargin = i == 0 ? 0 : SVApp.dpToPx(0.5f);
                layoutParams.leftMargin = i % 2 == 0 ? 0 : SVApp.dpToPx(0.5f);
                layoutParams.rightMargin = i == photos.size() - 1 || i % 2 == 1 ? 0 : SVApp.dpToPx(0.5f);
                drawee.setLayoutParams(layoutParams);
                // Animation autoplays only when an animated photo is the sole attachment and the
                // message has no text. An animated photo that is not played loads the widest
                // origin URL; every other photo loads the size picked above.
                boolean animate = photo.animated && message.attachments.size() == 1 && message.text.isEmpty();
                drawee.setController(Fresco.newDraweeControllerBuilder()
                        .setAutoPlayAnimations(animate)
                        .setUri(photo.animated && !animate ? photo.origin.getWidest().url : size.url)
                        .build());
                DrawableUtils.applyPlaceholder(hierarchy);
                // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left.
                // When flat, the tail flags choose the right-side corners and the corner flags the
                // left; otherwise this is swapped. A true tail flag gives the normal radius, while
                // a true corner flag gives the tail radius.
                RoundingParams roundingParams = RoundingParams.fromCornersRadii(flat ? new float[]{
                        corner_top_tail ? photo_corners_tail : photo_corners_normal,
                        corner_top_tail ? photo_corners_tail : photo_corners_normal,
                        tail_top ? photo_corners_normal : photo_corners_tail,
                        tail_top ? photo_corners_normal : photo_corners_tail,
                        tail_bottom ? photo_corners_normal : photo_corners_tail,
                        tail_bottom ? photo_corners_normal : photo_corners_tail,
                        corner_bottom_tail ? photo_corners_tail : photo_corners_normal,
                        corner_bottom_tail ? photo_corners_tail : photo_corners_normal} :
                        new float[]{
                                tail_top ? photo_corners_normal : photo_corners_tail,
                                tail_top ? photo_corners_normal : photo_corners_tail,
                                corner_top_tail ? photo_corners_tail : photo_corners_normal,
                                corner_top_tail ? photo_corners_tail : photo_corners_normal,
                                corner_bottom_tail ? photo_corners_tail : photo_corners_normal,
                                corner_bottom_tail ? photo_corners_tail : photo_corners_normal,
                                tail_bottom ? photo_corners_normal : photo_corners_tail,
                                tail_bottom ? photo_corners_normal : photo_corners_tail
                        });
                // For animated images, the rounding uses the overlay method, painting the corners
                // in the surface colour.
                if (animate) {
                    roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR).setOverlayColor(SVApp.resolveColor(R.attr.colorSurface));
                }
                hierarchy.setRoundingParams(roundingParams);
                photoLayout.addView(drawee);
                // The lambda captures the index, and the viewer maps each position back to the
                // FlowLayout child with the same index.
                int finalI = i;
                drawee.setOnClickListener(v -> openPhotoViewer(msgAttachments, photoLayout, photos, finalI, v));
            }
            msgAttachments.addView(photoLayout);
        }
        // Only renderers that report full width are added; stubs and other attachments are
        // skipped. A renderer whose view comes back null still counts as added.
        for (Attachment a : attachments) {
            if (!(a instanceof StubAttachment)) {
                if (a instanceof AttachmentRenderer) {
                    AttachmentRenderer r = ((AttachmentRenderer) a);
                    if (r.isFullWidth()) {
                        attachmentsAdded = true;
                        View view = holder.createAttachmentView(r, msgAttachments, flat);
                        if (view != null) {
                            msgAttachments.addView(view);
                        }
                    }
                }
            }
        }
        // Each forwarded message gets the current depth before its view is built, and only
        // top-level ones are indented 12dp at the start.
        if (message.forwardedMessages != null && !message.forwardedMessages.isEmpty()) {
            for (ForwardedMessageAttachment fwd : message.forwardedMessages) {
                attachmentsAdded = true;
                fwd.depth = depth;
                View view = holder.createAttachmentView(fwd, msgAttachments, flat);
                view.setPaddingRelative(depth == 0 ? SVApp.dpToPx(12f) : 0, 0, 0, 0);
                msgAttachments.addView(view);
            }
        }
        // An empty container is set to GONE so it takes no space in the bubble.
        msgAttachments.setVisibility(!attachmentsAdded ? View.GONE : View.VISIBLE);
        return attachmentsAdded;
    }

    /**
     * Gives the viewer the on-screen rect of the i-th grid child, matching the reversed photo
     * order.
     */
    private static PhotoViewerOverlay.ItemRect getPhotoView(FlowLayout photoLayout, int i) {
        return new PhotoViewerOverlay.ItemRect(photoLayout.getChildAt(i));
    }

    /**
     * Casts the container's context to Activity, so msgAttachments must belong to an
     * activity-hosted view tree.
     */
    private static void openPhotoViewer(LinearLayout msgAttachments, FlowLayout photoLayout, ArrayList<Photo> photoItems, int position, View v) {
        UiHelper.showPhotoPreview((Activity) msgAttachments.getContext(), i -> AttachmentsLayouts.getPhotoView(photoLayout, i)
                , photoItems, position);
    }

    /**
     * loadActive replaces extraGroups, recentStickers and keywordGroups with new lists. allGroups is
     * cleared and refilled in place, so existing holders of that list see the update.
     */
    public static List<StickerProduct> allGroups = new ArrayList<>();
    /**
     * Rebuilt from local packs by rebuildAll; search reads each pack's word index.
     */
    public static List<LocalStickerProduct> localGroups = new ArrayList<>();
    /**
     * Groups from the last successful ACTIVE request; rebuildAll appends them after the local
     * groups.
     */
    private static List<StickerProduct> extraGroups = new ArrayList<>();

    /**
     * Its size sets the first group position in rebuildIndex.
     */
    public static List<Sticker> recentStickers = new ArrayList<>();
    /**
     * Keyed by each group's start position in the flat sticker list; filled only by rebuildIndex.
     */
    public static SparseArray<StickerProduct> positionIndex = new SparseArray<>();
    /**
     * Keyword sets from the server, checked first by search.
     */
    public static List<StickersScreenRequest.StickerKeywords> keywordGroups = new ArrayList<>();

    /**
     * A free group goes through PurchaseProductRequest, any other through BuyProductRequest. On
     * success onComplete, if not null, runs right after the loadActive call returns. On failure
     * only the stack trace is printed and onComplete never runs.
     */
    public static void loadGroup(StickerProduct group, Runnable onComplete) {
        ApiCallback<StickerProduct> groupApiCallback = new ApiCallback<StickerProduct>() {
            @Override
            public void onSuccess(StickerProduct group) {
                onGroupLoaded(group);
            }

            public void onGroupLoaded(StickerProduct group) {
                AttachmentsLayouts.loadActive();
                if (onComplete != null) onComplete.run();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
            }
        };
        if (group.free) {
            new PurchaseProductRequest(group.id).exec(groupApiCallback);
        } else {
            new BuyProductRequest(group.id).exec(groupApiCallback);
        }
    }

    /**
     * Lowercases the query, then collects server keyword matches followed by local word-index hits
     * for the exact key. Results keep that order, duplicates are kept, and a null query throws on
     * toLowerCase.
     */
    public static List<Sticker> search(String query) {
        query = query.toLowerCase();
        List<Sticker> list = new ArrayList<>();
        for (StickersScreenRequest.StickerKeywords groupInfo : keywordGroups) {
            if (groupInfo.words.contains(query)) {
                list.addAll(groupInfo.userStickers);
            }
        }
        for (LocalStickerProduct product : localGroups) {
            Map<String, List<Integer>> index = product.localFiles.wordIndex;
            if (index.containsKey(query)) {
                List<Integer> indexes = index.get(query);
                // Each stored integer is handed to buildLocalSticker to make one result.
                for (int i : indexes) {
                    list.add(product.buildLocalSticker(i));
                }
            }
        }
        return list;
    }

    /**
     * On success the three server lists are replaced, then allGroups is rebuilt before the index,
     * since rebuildIndex reads allGroups and recentStickers. On failure the old lists stay in
     * place.
     */
    public static void loadActive() {
        new StickersScreenRequest(StickersScreenRequest.StickerFilter.ACTIVE).exec(new ApiCallback<StickersScreenRequest.StickersScreenResult>() {
            @Override
            public void onSuccess(StickersScreenRequest.StickersScreenResult result) {
                onResult(result);
            }

            public void onResult(StickersScreenRequest.StickersScreenResult result) {
                extraGroups = result.stickers;
                recentStickers = result.recent;
                keywordGroups = result.dictionary;
                rebuildAll();
                rebuildIndex();
            }

            @Override
            public void onFailed(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Local groups come before extra groups, and this order fixes each group's position in the
     * index.
     */
    public static void rebuildAll() {
        // Local packs are reloaded on every call, not cached between rebuilds.
        localGroups.clear();
        for (LocalStickerPack pack : LocalStickerPack.loadAll(SVApp.instance))
            localGroups.add(new LocalStickerProduct(pack));
        allGroups.clear();
        allGroups.addAll(localGroups);
        allGroups.addAll(extraGroups);
    }

    /**
     * Assumes a flat list in which recent stickers come first, then each group as one header slot
     * followed by its stickers. With 3 recent stickers and groups of 5 and 2, the first group is
     * at 4 and the second at 10.
     */
    public static void rebuildIndex() {
        positionIndex.clear();
        int position = recentStickers.size() + 1;
        for (int i = 0; i < allGroups.size(); i++) {
            StickerProduct group = allGroups.get(i);
            positionIndex.put(position, group);
            position += group.stickers.size() + 1;
        }
    }
}
