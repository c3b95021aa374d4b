/*
 * Builds the attachment area of chat message bubbles and holds the shared sticker pack state used
 * by sticker lists. bindAttachments lays photos and GIFs out as a two-column grid with per-corner
 * rounding, then appends generic recyclable attachment views and forwarded messages, all taken
 * from the activity's view pool. updateStickersBackground refreshes the packs from the API and
 * itself calls mergePacks and then computeStickersPositions; code that changes tgPacks needs the
 * same two calls in that order. Smaller helpers pick name colors, check edit rights and detect
 * group chats.
 */
package ru.quavorio.sovalite.utils.general;

import android.app.Activity;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.AudioMessageAttachment;
import ru.quavorio.sovalite.attachments.CallAttachment;
import ru.quavorio.sovalite.attachments.GifAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.RecyclableAttachment;
import ru.quavorio.sovalite.attachments.StickerAttachment;
import ru.quavorio.sovalite.attachments.UnknownAttachment;
import ru.quavorio.sovalite.attachments.internal.FwdAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingPhotoAttachment;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.stickers.ExecuteGetStickerProducts;
import ru.quavorio.sovalite.core.api.stickers.StickerPack;
import ru.quavorio.sovalite.core.api.stickers.TelegramPack;
import ru.quavorio.sovalite.fragments.messages.ChatFragment;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.menu.DeleteMessageBottomSheet;

public class ChatUtils {
    /**
     * Holds the Telegram packs followed by the active packs; it is rebuilt by mergePacks.
     */
    public static List<StickerPack> mergedPacks = new ArrayList<>();
    public static List<TelegramPack> tgPacks = new ArrayList<>();
    private static List<StickerPack> activePacks = new ArrayList<>();
    public static List<StickerAttachment> recentStickers = new ArrayList<>();
    /**
     * Maps the list position where each pack begins to that pack; it is filled by
     * computeStickersPositions.
     */
    public static SparseArray<StickerPack> stickersStartPositions = new SparseArray<>();

    public static boolean bindAttachments(ChatFragment fragment, ChatFragment.MessageItem rootItem, ChatFragment.MessageItem item, List<Attachment> atts, LinearLayout container, TextView timeText) {
        return bindAttachments(fragment, rootItem, item, atts, container, timeText, 0);
    }

    public static int generateNameColor(int peerId) {
        // Picks a color from the peer id's last decimal digit, so -123 gives 3 and color_3.
        // Remainder 8 has no case and falls through to color_0. So does Integer.MIN_VALUE: its
        // absolute value stays negative and yields -8.
        switch (Math.abs(peerId) % 10) {
            case 0:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_0);
            case 1:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_1);
            case 2:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_2);
            case 3:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_3);
            case 4:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_4);
            case 5:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_5);
            case 6:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_7);
            case 7:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_8);
            case 9:
                return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_9);
        }
        return ContextCompat.getColor(SVApp.instance, R.color.message_name_color_0);
    }

    public static boolean isEditAllowed(Message message, int peerId) {
        // Editing requires that the message could be deleted for everyone, and messages with voice
        // or call attachments are never editable.
        if (!DeleteMessageBottomSheet.isDeleteForAllAvailable(Collections.singletonList(message), Collections.emptyList(), peerId, true))
            return false;
        for (Attachment att : message.attachments)
            if (att instanceof AudioMessageAttachment || att instanceof CallAttachment) return false;
        return true;
    }

    /**
     * Returns whether anything was added, and hides the container when nothing was. Photos come
     * from the message's own attachments, while the generic pass reads atts, so the two lists can
     * differ.
     */
    public static boolean bindAttachments(ChatFragment fragment, ChatFragment.MessageItem rootItem, ChatFragment.MessageItem item, List<Attachment> atts, LinearLayout container, TextView timeText, int level) {
        Message m = item.msg;
        boolean p = false;
        boolean out = m.isOut && !Prefs.isFlatMessagesEnabled();
        ArrayList<Photo> photos = new ArrayList<>();
        for (Attachment att : m.attachments) {
            if (att instanceof PendingPhotoAttachment)
                photos.add(((PendingPhotoAttachment) att).photo);
            else if (att instanceof PhotoAttachment) photos.add(((PhotoAttachment) att).photo);
            else if (att instanceof GifAttachment) photos.add(new Photo((GifAttachment) att));
        }
        // Reverses the collected order; the viewer opened on a click receives this reversed list
        // and the index into it.
        Collections.reverse(photos);
        if (!photos.isEmpty()) {
            // k rounds the photo count up to an even number, so m2 is the row count: 3 photos give
            // 4 and 2 rows.
            int k = photos.size();
            while (k % 2 != 0) k++;
            int m2 = k / 2;
            // Each nesting level of forwarded messages narrows the grid by 60dp, starting from the
            // maximum bubble width plus 24dp.
            int maxWidth = SVApp.dp(24) - SVApp.dp(60) * level + SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_max_width);
            FlowLayout layout = new FlowLayout(SVApp.instance);
            layout.setLayoutParams(new FrameLayout.LayoutParams(maxWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
            layout.setGravity(Gravity.FILL);
            // A default weight of 1 lets the two cells of a row share its width.
            layout.setWeightDefault(1);
            for (int i = 0; i < photos.size(); i++) {
                int l = i;
                // n2 is the 1-based row of photo i: i=0 and i=1 give row 1, and i=2 gives row 2.
                l++;
                while (l % 2 != 0) l++;
                int n2 = l / 2;
                Photo pt = photos.get(i);
                SimpleDraweeView img = ((ContainerActivity) fragment.getActivity()).recyclableAttachmentViewsPool.createRecyclablePhoto(container.getContext());
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GenericDraweeHierarchy hr = img.getHierarchy();
                Resources r = SVApp.instance.getResources();
                int radius = r.getDimensionPixelSize(R.dimen.message_radius);
                int innerRadius = r.getDimensionPixelSize(R.dimen.message_radius_smaller);
                boolean topCorner;
                boolean bottomCorner;
                // start and end mark the photo in the outer column (odd index for outgoing, even
                // for incoming). start applies in the first row of the first message and end in
                // the last row of the last message; both get the full radius.
                boolean end = item.isLast && n2 == m2 && i % 2 == (m.isOut ? 1 : 0);
                boolean start = item.isFirst && n2 == 1 && i % 2 == (m.isOut ? 1 : 0);
                boolean endRadius = i % 2 != (m.isOut ? 1 : 0) || i == photos.size() - (m.isOut ? 2 : 1);
                boolean _endRadius = endRadius;
                // topCorner is false only for a row-1 photo with endRadius, and bottomCorner only
                // for a last-row photo with endRadius. Unlike start and end, a false value here
                // gives the full radius and true gives the inner one.
                boolean startRadius = !(n2 == 1 && _endRadius);
                bottomCorner = !(endRadius && n2 == m2);
                topCorner = startRadius;
                Photo.PhotoVariant photoVariant = pt.getVariantByNearWidth(maxWidth);
                // The height cap in dp shrinks with the row count: 340 for one row, 260 for two
                // and 240 from three on. Each cell takes the lower of that cap and maxWidth scaled
                // by the variant's aspect ratio.
                int heightToWidthPercents = Math.max(420 - 80 * m2, 240);
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Math.min(SVApp.dp(heightToWidthPercents), (int) (((float) maxWidth) * photoVariant.height / photoVariant.width)));
                // Even indices start a new row, giving two photos per row; the margins leave
                // half-dp gaps only between neighbours.
                params.setNewLine(i % 2 == 0);
                params.topMargin = i == 0 ? 0 : SVApp.dp(.5f);
                params.leftMargin = i % 2 == 0 ? 0 : SVApp.dp(.5f);
                params.rightMargin = i != photos.size() - 1 && i % 2 != 1 ? SVApp.dp(.5f) : 0;
                img.setLayoutParams(params);
                // A sole GIF with no text autoplays the full animation. Other GIFs show their
                // largest preview variant, and photos show the variant nearest maxWidth.
                boolean isSingleGif = m.attachments.size() == 1 && m.text.isEmpty() && pt.isGif;
                img.setController(Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(pt.isGif && m.attachments.size() == 1 && m.text.isEmpty()).setUri(pt.isGif && !isSingleGif ? pt.gifPreview.getMaxVariantByWidth().url : photoVariant.url).build());
                DrawableUtils.applyLoader(hr);
                RoundingParams roundingParams;
                // Radii go top-left, top-right, bottom-right, bottom-left as x,y pairs. Incoming
                // photos put start top-left and end bottom-left; outgoing ones mirror this to
                // top-right and bottom-right.
                if (!out) {
                    roundingParams = RoundingParams.fromCornersRadii(new float[]{
                            start ? radius : innerRadius,
                            start ? radius : innerRadius,
                            topCorner ? innerRadius : radius,
                            topCorner ? innerRadius : radius,
                            bottomCorner ? innerRadius : radius,
                            bottomCorner ? innerRadius : radius,
                            end ? radius : innerRadius,
                            end ? radius : innerRadius});
                } else {
                    roundingParams = RoundingParams.fromCornersRadii(new float[]{
                            topCorner ? innerRadius : radius,
                            topCorner ? innerRadius : radius,
                            start ? radius : innerRadius,
                            start ? radius : innerRadius,
                            end ? radius : innerRadius,
                            end ? radius : innerRadius,
                            bottomCorner ? innerRadius : radius,
                            bottomCorner ? innerRadius : radius});
                }
                // For the autoplaying GIF, overlay rounding paints the corners with the window
                // background color.
                if (isSingleGif)
                    roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR).setOverlayColor(SVApp.getThemeColor(R.attr.window_bg));
                hr.setRoundingParams(roundingParams);
                layout.addView(img);
                int finalI = i;
                img.setOnClickListener((v) -> ViewUtils.showImageViewer((Activity) container.getContext(), photos, finalI));
            }
            container.addView(layout);
            p = true;
        }
        for (Attachment a : atts)
            if (!(a instanceof UnknownAttachment) && a instanceof RecyclableAttachment && ((RecyclableAttachment) a).isGenericBindAllowed()) {
                View v = ((ContainerActivity) fragment.getActivity()).recyclableAttachmentViewsPool.createOrBindAttachment((RecyclableAttachment) a, container, out);
                if (v != null) container.addView(v);
                p = true;
            }
        if (m.fwdMessages != null && !m.fwdMessages.isEmpty()) {
            for (FwdAttachment att : m.fwdMessages) {
                // Each forwarded message carries the root item, the fragment and the nesting level
                // into the view bound for it.
                att.rootItem = rootItem;
                att.cf = fragment;
                att.level = level;
                View v = ((ContainerActivity) fragment.getActivity()).recyclableAttachmentViewsPool.createOrBindAttachment(att, container, out);
                // Only top-level forwarded messages get a 12dp start indent.
                v.setPaddingRelative(level == 0 ? SVApp.dp(12) : 0, 0, 0, 0);
                container.addView(v);
            }
            p = true;
        }
        container.setVisibility(p ? View.VISIBLE : View.GONE);
        return p;
    }

    public static void updateStickersBackground() {
        new ExecuteGetStickerProducts(ExecuteGetStickerProducts.Type.ACTIVE).exec(new ApiCallback<ExecuteGetStickerProducts.Result>() {
            @Override
            public void onSuccess(ExecuteGetStickerProducts.Result response) {
                // On success the active packs and recents are replaced, then merged before
                // positions are computed, because positions read mergedPacks. Failure only prints
                // the error and keeps the old state.
                activePacks = response.stickerPacks;
                recentStickers = response.recent;
                mergePacks();
                computeStickersPositions();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void mergePacks() {
        // Clearing first keeps repeated calls from duplicating packs.
        mergedPacks.clear();
        mergedPacks.addAll(tgPacks);
        mergedPacks.addAll(activePacks);
    }

    public static void computeStickersPositions() {
        stickersStartPositions.clear();
        // Positions start after the recents plus one slot, and each pack takes its sticker count
        // plus one: 5 recents and packs of 10 and 4 stickers give keys 6 and 17.
        int curPos = recentStickers.size() + 1;
        for (int i = 0; i < mergedPacks.size(); i++) {
            StickerPack pack = mergedPacks.get(i);
            stickersStartPositions.put(curPos, pack);
            curPos += pack.stickers.size() + 1;
        }
    }

    public static boolean isGroupChat(int peerId) {
        return peerId > 2000000000;
    }
}
