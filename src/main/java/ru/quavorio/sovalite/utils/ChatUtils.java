/*
 * Builds the attachment area of a chat message bubble inside a LinearLayout and reports whether
 * anything was added. Recyclable attachments come from the fragment's view pool. Photos, pending
 * photos and GIFs are laid out two per row in a FlowLayout, with corner radii matched to the
 * bubble's place in a message group. Forwarded messages are inflated as nested blocks that call
 * bindAttachments again with a growing depth. The outer item sets the outgoing or incoming styling
 * for every nested level, while the inner item supplies the message being drawn.
 */
package ru.quavorio.sovalite.utils;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import ru.quavorio.sovalite.ContainerActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.attachments.Attachment;
import ru.quavorio.sovalite.attachments.GifAttachment;
import ru.quavorio.sovalite.attachments.PhotoAttachment;
import ru.quavorio.sovalite.attachments.RecyclableAttachment;
import ru.quavorio.sovalite.attachments.UnknownAttachment;
import ru.quavorio.sovalite.attachments.pending.PendingPhotoAttachment;
import ru.quavorio.sovalite.core.Photo;
import ru.quavorio.sovalite.core.api.UserProfile;
import ru.quavorio.sovalite.drawable.ImageLoadProgressBar;
import ru.quavorio.sovalite.fragments.ProfileFragment;
import ru.quavorio.sovalite.fragments.news.NewsFragment;
import ru.quavorio.sovalite.im.api.Message;
import ru.quavorio.sovalite.im.fragments.ChatFragment;

public class ChatUtils {

    /**
     * Entry point for a top-level message; starts the forward nesting count at depth 0.
     */
    public static boolean bindAttachments(ChatFragment fragment, ChatFragment.MessageItem outerItem, ChatFragment.MessageItem item,
                                          List<Attachment> attachments, LinearLayout attachmentsView, TextView text) {
        return bindAttachments(fragment, outerItem, item, attachments, attachmentsView, text, 0);
    }

    /**
     * Adds views to attachmentsView for recyclable attachments from the given list, for a photo
     * grid built from item.msg.attachments, and for forwarded messages, then shows or hides
     * attachmentsView. Returns true when something counts as an attachment; the nested call below
     * uses that to decide whether a forward's text is hidden. depth counts forward nesting.
     */
    public static boolean bindAttachments(ChatFragment fragment, ChatFragment.MessageItem outerItem, ChatFragment.MessageItem item,
                                          List<Attachment> attachments, LinearLayout attachmentsView, TextView text, int depth) {
        Message msg = item.msg;
        boolean hasAttachments = false;
        for (Attachment a : attachments) {
            if (a instanceof UnknownAttachment)
                continue; // skip unknown attachments
            if (a instanceof RecyclableAttachment) {
                View v = fragment.recyclableAttachmentViewsPool.createOrBindAttachment(((RecyclableAttachment) a), attachmentsView, item.msg.isOut);
                // A null view from the pool adds nothing, yet the message still counts as having
                // attachments.
                if (v != null)
                    attachmentsView.addView(v);
                hasAttachments = true;
            }
        }
        // The grid reads msg.attachments, not the attachments parameter; in the forwarded
        // recursion both are fwd.msg.attachments.
        List<Photo> photos = new ArrayList<>();
        for (Attachment a : msg.attachments) {
            if (a instanceof PendingPhotoAttachment)
                photos.add(((PendingPhotoAttachment) a).photo);
            else if (a instanceof PhotoAttachment)
                photos.add(((PhotoAttachment) a).photo);
            else if (a instanceof GifAttachment)
                photos.add(new Photo(((GifAttachment) a)));
        }
        if (!photos.isEmpty()) {
            // number of rows, two photos per row
            int a = photos.size();
            while (a % 2 != 0) a++;
            // a ends as the row count: the size rounded up to even, then halved, so 3 photos give
            // 4 and then 2 rows.
            a /= 2;
            // Grid width is the bubble's max width plus 24dp; every photo's height is scaled
            // against this width.
            int maxPhotoWidth = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_max_width) + SVApp.dp(24);
            FlowLayout photoLayout = new FlowLayout(SVApp.instance);
            photoLayout.setLayoutParams(new LinearLayout.LayoutParams(maxPhotoWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Gravity.FILL with a default weight of 1 lets the two photos of a row share its
            // width.
            photoLayout.setGravity(Gravity.FILL);
            photoLayout.setWeightDefault(1f);

            for (int g = 0; g < photos.size(); g++) {
                // b becomes the 1-based row of photo g: g+1 rounded up to even, then halved, so
                // g=0 and g=1 give row 1 and g=2 gives row 2.
                int b = g;
                b++;
                while (b % 2 != 0)
                    b++;
                b /= 2;
                Photo photo = photos.get(g);
                SimpleDraweeView photoView = fragment.recyclableAttachmentViewsPool.createRecyclablePhoto(attachmentsView.getContext());
                photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                GenericDraweeHierarchy hierarchy = photoView.getHierarchy();
                Resources res = SVApp.instance.getResources();
                int radius = res.getDimensionPixelSize(R.dimen.message_radius);
                int smallR = res.getDimensionPixelSize(R.dimen.message_radius_smaller);
                // Start flags mark the column on the bubble's tail side (column 1 for outgoing, 0
                // for incoming) in the first or last row, and only for the first or last item of a
                // group. End flags mark the other column, or one trailing photo (the last for
                // incoming, the one before it for outgoing), in the first or last row, whatever
                // the group position.
                boolean topStart = item.isFirst && b == 1 && (g % 2) == (msg.isOut ? 1 : 0);
                boolean bottomStart = item.isLast && b == a && (g % 2) == (msg.isOut ? 1 : 0);
                boolean topEnd = ((g % 2) != (msg.isOut ? 1 : 0) || g == photos.size() - (msg.isOut ? 2 : 1)) && b == 1;
                boolean bottomEnd = ((g % 2) != (msg.isOut ? 1 : 0) || g == photos.size() - (msg.isOut ? 2 : 1)) && b == a;
                Photo.PhotoVariant photoVariant = photo.getMaxVariantByWidth();
                int calcHeight = (int) ((float) maxPhotoWidth * (float) photoVariant.height / (float) photoVariant.width);
                // The dp cap shrinks with rows: 1 row gives 340, 2 rows 260, 3 or more 240. Height
                // is the smaller of that cap and the aspect-scaled height; a 1000px grid and an
                // 800x600 variant give 750px.
                int reqHeight = Math.max(420 - a * 80, 240);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.min(SVApp.dp(reqHeight), calcHeight));
                // Even indices start a new row. Half-dp margins leave thin gaps, with none above
                // the first photo, left of the left column, or right of the right column and the
                // last photo.
                lp.setNewLine(g % 2 == 0);
                lp.topMargin = g == 0 ? 0 : SVApp.dp(0.5f);
                lp.leftMargin = g % 2 == 0 ? 0 : SVApp.dp(0.5f);
                lp.rightMargin = g == photos.size() - 1 || g % 2 == 1 ? 0 : SVApp.dp(0.5f);
                photoView.setLayoutParams(lp);
                // With several attachments a GIF shows its still preview; a lone GIF loads its own
                // URL and autoplays.
                DraweeController controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true)
                        .setUri(photo.isGif && msg.attachments.size() != 1 ? photo.gifPreview.getMaxVariantByWidth().url : photoVariant.url).build();
                photoView.setController(controller);
                hierarchy.setProgressBarImage(new ImageLoadProgressBar());
                RoundingParams rp;
                // Radii are x,y pairs ordered top-left, top-right, bottom-right, bottom-left, so
                // start flags land on the right for outgoing bubbles and on the left for incoming
                // ones. A true start flag keeps the large radius, while a true end flag picks the
                // smaller one.
                if (outerItem.msg.isOut) {
                    rp = RoundingParams.fromCornersRadii(new float[] { topEnd ? smallR : radius, topEnd ? smallR : radius,
                            topStart ? radius : smallR, topStart ? radius : smallR,
                            bottomStart ? radius : smallR, bottomStart ? radius : smallR,
                            bottomEnd ? smallR : radius, bottomEnd ? smallR : radius });
                } else {
                    rp = RoundingParams.fromCornersRadii(new float[] { topStart ? radius : smallR, topStart ? radius : smallR,
                            topEnd ? smallR : radius, topEnd ? smallR : radius,
                            bottomEnd ? smallR : radius, bottomEnd ? smallR : radius,
                            bottomStart ? radius : smallR, bottomStart ? radius : smallR });
                }
                // A lone GIF is rounded by covering its corners with the window background color
                // instead of clipping the image.
                if (photo.isGif && msg.attachments.size() == 1)
                    rp.setRoundingMethod(RoundingParams.RoundingMethod.OVERLAY_COLOR).setOverlayColor(SVApp.getThemeColor(R.attr.window_bg));
                hierarchy.setRoundingParams(rp);
                photoLayout.addView(photoView);
                // Effectively final copy of g for the lambda; the viewer opens at this photo
                // within the whole list.
                int i = g;
                photoView.setOnClickListener((View v) -> ViewUtils.showImageViewer(attachmentsView.getContext(), photos, i));
            }
            attachmentsView.addView(photoLayout);
            hasAttachments = true;
        }
        // New forward views are built only when the item has none cached and depth is under 9.
        // Otherwise the cached fwdViews are re-added, and with depth 9 or more and nothing cached,
        // nothing is added.
        if (msg.fwdMessages != null && item.fwdViews.isEmpty() && depth < 9) {
            for (ChatFragment.MessageItem fwd : msg.fwdMessages) {
                View v = LayoutInflater.from(attachmentsView.getContext()).inflate(outerItem.msg.isOut ? R.layout.message_forward_out : R.layout.message_forward, attachmentsView, false);
                TextView fromName = v.findViewById(R.id.tv_fwd_name);
                UserProfile profile = fragment.getProfile(fwd.msg.fromId);
                // An unknown sender falls back to an empty profile, so the name and avatar lookups
                // still have an object.
                if (profile == null)
                    profile = new UserProfile();
                fromName.setText(profile.toOwner().name);

                TextView fwdTime = v.findViewById(R.id.tv_fwd_time);
                // Dates are in seconds; the long literal keeps the millisecond product from
                // overflowing int.
                fwdTime.setText(NewsFragment.DATE_FORMAT.format(new Date(fwd.msg.date * 1000L)));
                TextView fwdText = v.findViewById(R.id.tv_fwd_text);
                fwdText.setText(fwd.msg.text);
                SimpleDraweeView fwdAvatar = v.findViewById(R.id.iv_fwd_avatar);
                UserProfile finalProfile = profile;
                // Opens the sender's profile; the view's context must be a ContainerActivity for
                // the cast.
                fwdAvatar.setOnClickListener((v1) -> {
                    ProfileFragment pf = new ProfileFragment();
                    Bundle b = new Bundle();
                    b.putInt("owner_id", finalProfile.userId);
                    pf.setArguments(b);
                    ((ContainerActivity) attachmentsView.getContext()).navigate(pf);
                });
                fwdAvatar.setImageURI(profile.photo100);
                LinearLayout fwdAttaches = v.findViewById(R.id.ll_fwd_attaches);
                // At depth 8 a "more" button replaces further nesting, so the recursion never goes
                // deeper, and its click only shows a not-implemented toast. At lower depths the
                // forward binds its own attachments at depth+1, and its text is hidden only when
                // it has attachments and empty text.
                if (depth == 8) {
                    Button button = new Button(SVApp.instance);
                    button.setBackground(null);
                    button.setText(R.string.more);
                    button.setTextColor(SVApp.getThemeColor(outerItem.msg.isOut ? R.attr.imOutTextColor : R.attr.colorAccent));
                    button.setOnClickListener((v2) -> {
                        Toast.makeText(SVApp.instance, R.string.not_implemented, Toast.LENGTH_SHORT).show();
                    });
                    fwdAttaches.addView(button);
                    fwdText.setVisibility(View.GONE);
                    fwdAttaches.setVisibility(View.VISIBLE);
                } else
                    fwdText.setVisibility(ChatUtils.bindAttachments(fragment, outerItem, fwd, fwd.msg.attachments, fwdAttaches, fwdText, depth + 1)
                            && fwd.msg.text.isEmpty() ? View.GONE : View.VISIBLE);
                attachmentsView.addView(v);
                hasAttachments = true;
            }
        } else {
            for (View v : item.fwdViews)
                attachmentsView.addView(v);
            if (!item.fwdViews.isEmpty())
                hasAttachments = true;
        }
        // Hidden when nothing was added, so a message without attachments takes no space here.
        attachmentsView.setVisibility(hasAttachments ? View.VISIBLE : View.GONE);
        return hasAttachments;
    }

    /**
     * True only for peer ids above 2000000000.
     */
    public static boolean isGroupChat(int peer) {
        return peer > 2000000000;
    }
}
