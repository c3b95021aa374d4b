/*
 * Sticker attachment built from JSON or a Parcel. It holds two image lists, plain and with
 * background, plus a normal and an optional dark animation URL. createView sizes an image view to
 * the chosen image's aspect ratio, and bindView then loads the widest image. When an animation URL
 * is set, bindView downloads the animation into a private cache directory and plays it as a
 * looping RLottieDrawable on the main thread. The view's "sticker_id" attachment marks a download
 * in flight, so a rebind does not start a second one and a finished download only reaches the view
 * it was meant for. Clicking the view opens the sticker's pack through a fragment manager taken
 * from the host activity.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.APIExecutor;
import ru.quavorio.sovalite.fragments.stickers.StickersViewPackFragment;
import ru.quavorio.sovalite.view.UploadDraweeView;
import ru.quavorio.sovalite.view.drawable.RLottieDrawable;
import com.facebook.drawee.generic.RoundingParams;

public class Sticker extends Attachment implements AttachmentRenderer {
    public int stickerId;
    public int productId;
    public boolean allowed;
    public boolean highlighted;
    /**
     * Plain images. createView takes the last entry of the chosen list, so at least one image must
     * be present in it.
     */
    public List<StickerImage> images = new ArrayList<>();
    public List<StickerImage> imagesWithBackground = new ArrayList<>();
    /**
     * An empty value means no animation, and bindImage then shows only the static image. optString
     * in the JSON constructor gives "" when the key is missing.
     */
    public String animationUrl = "";
    /**
     * Stays null unless an "animations" entry has type "dark". When set and the current theme is
     * dark, it is downloaded instead of animationUrl.
     */
    public String darkAnimationUrl;

    public Sticker() {
    }

    /**
     * Reads stickerId, productId, both image lists and the animation URLs, in the same order
     * writeToParcel writes them.
     */
    protected Sticker(Parcel in) {
        super(in);
        // allowed and highlighted are not in the parcel, so an unparceled sticker has both false.
        stickerId = in.readInt();
        productId = in.readInt();
        readImages(in, images);
        readImages(in, imagesWithBackground);
        animationUrl = in.readString();
        darkAnimationUrl = in.readString();
    }

    /**
     * Layout per list: the count, then width, height and url for each image. readImages must read
     * in exactly this order.
     */
    private static void writeImages(Parcel dest, List<StickerImage> list) {
        dest.writeInt(list.size());
        for (StickerImage image : list) {
            dest.writeInt(image.width);
            dest.writeInt(image.height);
            dest.writeString(image.url);
        }
    }

    /**
     * Appends to the given list rather than replacing it. A count of zero adds nothing.
     */
    private static void readImages(Parcel in, List<StickerImage> list) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int width = in.readInt();
            int height = in.readInt();
            // width and height were read first because they were written first. The default size
            // set by this constructor is overwritten on the next lines.
            StickerImage image = new StickerImage(in.readString());
            image.width = width;
            image.height = height;
            list.add(image);
        }
    }

    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    /**
     * Missing "images" or "images_with_background" arrays leave the lists empty, and a missing
     * "is_allowed" counts as true.
     */
    public Sticker(String key, JSONObject resp) {
        super(key, resp);
        stickerId = resp.optInt("sticker_id");
        productId = resp.optInt("product_id");
        JSONArray images = resp.optJSONArray("images");
        // The null check sits in the loop condition, so a missing array simply skips the loop.
        for (int i = 0; images != null && i < images.length(); i++) {
            this.images.add(new StickerImage(images.optJSONObject(i)));
        }
        JSONArray imagesWithBackground = resp.optJSONArray("images_with_background");
        for (int i = 0; imagesWithBackground != null && i < imagesWithBackground.length(); i++) {
            this.imagesWithBackground.add(new StickerImage(imagesWithBackground.optJSONObject(i)));
        }
        allowed = resp.optBoolean("is_allowed", true);
        animationUrl = resp.optString("animation_url");
        // Only entries whose "type" is "dark" are used. If several match, the last one's URL wins.
        if (resp.has("animations")) {
            JSONArray animations = resp.optJSONArray("animations");
            for (int i = 0; i < animations.length(); i++) {
                JSONObject item = animations.optJSONObject(i);
                if (Objects.equals(item.optString("type"), "dark")) {
                    darkAnimationUrl = item.optString("url");
                }
            }
        }
    }

    public Sticker(JSONObject resp) {
        this("sticker", resp);
    }

    @Override
    public CharSequence getTitle() {
        return SVApp.instance.getString(R.string.sticker);
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public View createView(ViewGroup parent, boolean forwarded, boolean media) {
        // last image of the chosen list; the plain list is used when no background images exist
        final List<StickerImage> chosen = AppSettings.useStickerBackgrounds() && !imagesWithBackground.isEmpty() ? imagesWithBackground : images;
        // Takes the last entry of the list, whereas bindImage later takes the widest. bindImage
        // resets the layout params for that reason.
        final StickerImage closestImage = chosen.get(chosen.size() - 1);
        int stickerImageSize = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.sticker_image_size);

        UploadDraweeView draweeView = new UploadDraweeView(SVApp.instance);
        // The height keeps the image's height-to-width ratio. A 512x512 image gives a height
        // equal to stickerImageSize.
        draweeView.setLayoutParams(new LinearLayout.LayoutParams(stickerImageSize, (int) ((float) closestImage.height / closestImage.width * stickerImageSize)));
        draweeView.getHierarchy().setRoundingParams(RoundingParams.fromCornersRadius(SVApp.instance.getResources().getDimension(R.dimen.sticker_corner_size)));
        return draweeView;
    }

    @Override
    public void bindView(AttachmentHolder binder, boolean msgOut, View view) {
        // Same dimension as in createView, so the bound view keeps the width createView gave it.
        int stickerImageSize = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.sticker_image_size);
        bindImage(view, stickerImageSize);
        view.setOnClickListener(v -> openPack(view, v));
    }

    /**
     * Prefers the view's own context when it is a MainActivity2, otherwise the static
     * MainActivity.activeInstance. If neither is available, the click does nothing.
     */
    private void openPack(View view, View clickedView) {
        Context ctx = view.getContext();
        FragmentManager fm = null;
        if (ctx instanceof MainActivity2) {
            fm = ((MainActivity2) ctx).getSupportFragmentManager();
        } else if (MainActivity.activeInstance != null) {
            fm = MainActivity.activeInstance.getSupportFragmentManager();
        }
        if (fm != null) {
            StickersViewPackFragment.showPack(productId, fm);
        }
    }

    /**
     * The view's "sticker_id" attachment holds the cache file name while a download for it is in
     * flight. It is cleared on failure, for already cached animations and for stickers without
     * animation.
     */
    public void bindImage(View draweeView, int stickerImageSize) {
        // An empty background list makes pickLargest return null, and the plain list is used
        // instead. The plain list must then hold at least one image.
        StickerImage closestImage = pickLargest(AppSettings.useStickerBackgrounds());
        if (closestImage == null) closestImage = pickLargest(false);
        UploadDraweeView view = (UploadDraweeView) draweeView;
        // Height follows the widest image's ratio. For example, a 256x128 image with a 200px size
        // gives a height of 100.
        view.setLayoutParams(new LinearLayout.LayoutParams(stickerImageSize, (int) ((float) closestImage.height / closestImage.width * stickerImageSize)));
        // The static image is set first, so it stays visible until the animation is ready or if
        // the download fails.
        view.setImageURI(closestImage.url);

        if (!animationUrl.isEmpty()) {
            String filename = cacheFileName();
            // getDir creates the directory in app-private storage if needed. The file name depends
            // only on product and sticker ids.
            File output = new File(SVApp.instance.getDir("stickers_anim_cache", Context.MODE_PRIVATE), filename);
            if (!output.exists()) {
                // a download for this sticker is already running
                if (Objects.equals(view.getAttachment("sticker_id"), filename)) return;
                // Set before enqueueing, so a rebind of this view during the download returns
                // early.
                view.putAttachment("sticker_id", filename);
                Request request = new Request.Builder()
                        .url(darkAnimationUrl != null && ColorUtils2.getCurrentTheme().isDark ? darkAnimationUrl : animationUrl)
                        .build();
                // The download runs asynchronously on the HTTP client's threads, so both callbacks
                // run off the main thread.
                APIExecutor.getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        // Clearing the tag lets a later bind of this view retry the download.
                        view.putAttachment("sticker_id", null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Any status other than 200 saves nothing and leaves the tag unchanged.
                        if (response.code() != 200) return;
                        // Written aside and then moved in place: a bind that finds the file reads it whole.
                        File part = new File(output.getPath() + ".part");
                        FileOutputStream fos = new FileOutputStream(part);
                        StreamUtils.copyStreamAndClose(response.body().byteStream(), fos);
                        fos.close();
                        part.renameTo(output);
                        // If the view was rebound to another sticker meanwhile, its tag no longer
                        // matches and the downloaded animation is not applied to it.
                        if (Objects.equals(view.getAttachment("sticker_id"), filename)) playAnimation(view, output);
                    }
                });
            } else {
                // Clearing the tag also stops a pending download for a different sticker from
                // playing on this view when it finishes.
                view.putAttachment("sticker_id", null);
                playAnimation(view, output);
            }
        } else {
            // Cleared for the same reason: an earlier download must not replace this sticker's
            // static image.
            view.putAttachment("sticker_id", null);
        }
    }

    private void playAnimation(UploadDraweeView view, File output) {
        // Callers may be on a network thread, so the view is only touched from a posted
        // main-thread task.
        UiHelper.postToMainThread(() -> renderLottie(view, output));
    }

    private static void renderLottie(UploadDraweeView view, File output) {
        // Detaching the Fresco controller before setting the drawable keeps the static image
        // request from driving the view.
        view.setController(null);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The drawable is sized from the layout params set in bindImage.
        RLottieDrawable drawable = new RLottieDrawable(output, lp.width, lp.height, false, true);
        drawable.setLooping(true);
        view.setImageDrawable(drawable);
        drawable.start();
    }

    private String cacheFileName() {
        // For example, product 3 and sticker 45 give "3_45".
        return productId + "_" + stickerId;
    }

    /**
     * Returns the widest image of the selected list, or null when that list is empty. Passing true
     * selects imagesWithBackground.
     */
    public StickerImage pickLargest(boolean night) {
        StickerImage largest = null;
        int w = -1;
        for (StickerImage image : night ? imagesWithBackground : images) {
            // The strict comparison keeps the first of equal widths. For widths 128, 256, 256, the
            // entry at index 1 is returned.
            if (image.width > w) {
                w = image.width;
                largest = image;
            }
        }
        return largest;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: ids, both image lists, then both URLs.
        dest.writeInt(stickerId);
        dest.writeInt(productId);
        writeImages(dest, images);
        writeImages(dest, imagesWithBackground);
        dest.writeString(animationUrl);
        dest.writeString(darkAnimationUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getType() {
        return "sticker";
    }

    /**
     * One rendition of a sticker, with its pixel size and address.
     */
    public static class StickerImage {
        public int width;
        public int height;
        public String url;

        /**
         * Defaults to a square of the sticker_image_size dimension. readImages overwrites this
         * with the parceled size.
         */
        public StickerImage(String url) {
            width = height = SVApp.instance.getResources().getDimensionPixelSize(R.dimen.sticker_image_size);
            this.url = url;
        }

        /**
         * Missing keys give 0 for width or height and "" for url.
         */
        public StickerImage(JSONObject resp) {
            width = resp.optInt("width");
            height = resp.optInt("height");
            url = resp.optString("url");
        }
    }
}
