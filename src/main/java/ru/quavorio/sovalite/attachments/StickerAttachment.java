/*
 * Sticker attachment parsed from JSON or a parcel. It holds two lists of image variants, one for
 * the light theme and one for the dark theme, plus an optional Lottie animation URL. createView
 * builds a FrameLayout whose first child is a SimpleDraweeView and whose second is a
 * LottieAnimationView, sized from the last variant of the current theme's list. bind relies on
 * that child order to show either the static image or the animation. Prefs.isDarkThemeEnabled()
 * picks the list in both steps, and serializeToJson writes the same keys the JSON constructor
 * reads.
 */
package ru.quavorio.sovalite.attachments;

import android.animation.ValueAnimator;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;

/**
 * Стикер. Да да, просто стикер.
 */
public class StickerAttachment extends Attachment implements RecyclableAttachment {
    public int stickerId;
    public int productId;
    /**
     * Light-theme variants filled from "images"; createView takes the last entry and bind takes
     * the widest one.
     */
    public List<StickerVariant> defVariants = new ArrayList<>();
    /**
     * Dark-theme variants filled from "images_with_background", used whenever Prefs reports the
     * dark theme.
     */
    public List<StickerVariant> darkVariants = new ArrayList<>();
    public boolean isAllowed;
    /**
     * Empty string when the JSON has no animation; bind uses emptiness to choose between the
     * static image and the Lottie animation.
     */
    public String animationUrl;

    public StickerAttachment() {

    }

    /**
     * The variant lists keep the JSON array order, which matters because createView sizes the view
     * from the last entry.
     */
    public StickerAttachment(JSONObject json) {
        stickerId = json.optInt("sticker_id");
        productId = json.optInt("product_id");
        JSONArray images = json.optJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            defVariants.add(new StickerVariant(images.optJSONObject(i)));
        }
        JSONArray darkImages = json.optJSONArray("images_with_background");
        for (int i = 0; i < darkImages.length(); i++) {
            darkVariants.add(new StickerVariant(darkImages.optJSONObject(i)));
        }
        // is_allowed counts as true when the key is absent.
        isAllowed = json.optBoolean("is_allowed", true);
        animationUrl = json.optString("animation_url");
    }

    @Override
    public JSONObject serializeToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sticker_id", stickerId);
        json.putOpt("product_id", productId);
        JSONArray defImages = new JSONArray();
        for (StickerVariant var : defVariants) {
            defImages.put(new JSONObject().put("width", var.width).put("height", var.height).put("url", var.url));
        }
        json.put("images", defImages);
        JSONArray darkImages = new JSONArray();
        for (StickerVariant var : darkVariants) {
            darkImages.put(new JSONObject().put("width", var.width).put("height", var.height).put("url", var.url));
        }
        json.put("images_with_background", darkImages);
        json.put("is_allowed", isAllowed);
        json.put("animation_url", animationUrl);
        return json;
    }

    /**
     * stickerId, productId, both variant lists and animationUrl travel through a parcel, and they
     * must be read in the order writeToParcel writes them.
     */
    protected StickerAttachment(Parcel in) {
        super(in);
        stickerId = in.readInt();
        productId = in.readInt();
        readVariants(in, defVariants);
        readVariants(in, darkVariants);
        animationUrl = in.readString();
    }

    /**
     * Per list the parcel holds a count, then width, height and url for each variant; readVariants
     * reads exactly this layout back.
     */
    private static void writeVariants(Parcel dest, List<StickerVariant> variants) {
        dest.writeInt(variants.size());
        for (StickerVariant v : variants) {
            dest.writeInt(v.width);
            dest.writeInt(v.height);
            dest.writeString(v.url);
        }
    }

    private static void readVariants(Parcel in, List<StickerVariant> variants) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int w = in.readInt();
            int h = in.readInt();
            // The String constructor sets both sides to the message_sticker dimension; the
            // parcelled width and height then overwrite them.
            StickerVariant v = new StickerVariant(in.readString());
            v.width = w;
            v.height = h;
            variants.add(v);
        }
    }

    public static final Parcelable.Creator<StickerAttachment> CREATOR = new Parcelable.Creator<StickerAttachment>() {
        @Override
        public StickerAttachment createFromParcel(Parcel in) {
            return new StickerAttachment(in);
        }

        @Override
        public StickerAttachment[] newArray(int size) {
            return new StickerAttachment[size];
        }
    };

    @Override
    public CharSequence getPanelTitle() {
        return SVApp.instance.getString(R.string.sticker);
    }

    @Override
    public CharSequence getPanelSubtitle() {
        return null;
    }

    @Override
    public String getJsonType() {
        return "sticker";
    }

    @Override
    public String imSerialize() {
        return "";
    }

    @Override
    public View createView(ViewGroup parent, boolean own, boolean single) {
        // maybe it will fit
        List<StickerVariant> variants = Prefs.isDarkThemeEnabled() ? darkVariants : defVariants;
        // Takes the last variant rather than the widest, and only its proportions are used; an
        // empty list throws here.
        StickerVariant maxVar = variants.get(variants.size() - 1);
        FrameLayout layout = new FrameLayout(parent.getContext());
        int sticSize = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_sticker);
        // Width is fixed at the sticker dimension and height follows the variant's aspect ratio: a
        // 512x256 variant with a 200 px dimension gives 256 / 512 * 200 = 100 px.
        layout.setLayoutParams(new LinearLayout.LayoutParams(sticSize, (int) ((float) maxVar.height / maxVar.width * sticSize)));
        SimpleDraweeView view = new SimpleDraweeView(SVApp.instance);
        view.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        view.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(
                SVApp.instance.getResources().getDimension(R.dimen.message_radius)));
        // Child 0 must be the static image, because bind reads it back by index.
        layout.addView(view);
        LottieAnimationView animView = new LottieAnimationView(SVApp.instance);
        animView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // A repeat count of -1 loops forever, and RESTART replays each loop from the first frame.
        animView.setRepeatCount(-1);
        animView.setRepeatMode(ValueAnimator.RESTART);
        layout.addView(animView);
        return layout;
    }

    @Override
    public void bind(View view, boolean bigAvatar) {
        StickerVariant var = getMaxVariantByWidth(Prefs.isDarkThemeEnabled());
        ViewGroup frameLayout = (ViewGroup) view;
        // Wrapping one child in a list just applies the lambda to it. With no animation URL, child
        // 0, the image, is shown and child 1 is hidden; otherwise it is the reverse.
        Arrays.asList(frameLayout.getChildAt(animationUrl.isEmpty() ? 0 : 1)).forEach(animView -> {
            animView.setVisibility(View.VISIBLE);
        });
        Arrays.asList(frameLayout.getChildAt(!animationUrl.isEmpty() ? 0 : 1)).forEach(imgView -> {
            imgView.setVisibility(View.GONE);
        });
        if (animationUrl.isEmpty()) {
            ((SimpleDraweeView) frameLayout.getChildAt(0)).setImageURI(var.url);
        } else {
            LottieAnimationView animView = (LottieAnimationView) frameLayout.getChildAt(1);
            // Playback starts only once the composition loaded from the URL is ready.
            animView.addLottieOnCompositionLoadedListener(composition -> animView.playAnimation());
            animView.setAnimationFromUrl(this.animationUrl);
        }
    }

    /**
     * Returns the first variant with the strictly greatest width, so ties keep the earlier entry,
     * and it returns null for an empty list. For widths 128, 256, 256 it returns the second
     * variant.
     */
    public StickerVariant getMaxVariantByWidth(boolean dark) {
        StickerVariant var = null;
        int biggestSize = -1;
        for (StickerVariant v : dark ? darkVariants : defVariants) {
            if (v.width > biggestSize) {
                var = v;
                biggestSize = v.width;
            }
        }
        return var;
    }

    /**
     * The order must match the Parcel constructor: ids, light variants, dark variants, then the
     * animation URL.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stickerId);
        dest.writeInt(productId);
        writeVariants(dest, defVariants);
        writeVariants(dest, darkVariants);
        dest.writeString(animationUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class StickerVariant {
        public int height;
        public int width;
        public String url;

        public StickerVariant(JSONObject json) {
            width = json.optInt("width");
            height = json.optInt("height");
            url = json.optString("url");
        }

        /**
         * Builds a square variant at the message_sticker size, with the URL as its only real data.
         */
        public StickerVariant(String url) {
            width = height = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.message_sticker);
            this.url = url;
        }
    }
}
