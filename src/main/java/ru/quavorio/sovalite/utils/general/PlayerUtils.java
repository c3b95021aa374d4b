/*
 * Decides whether parts of an image are light enough to need dark foreground UI, and builds Fresco
 * controllers that report where a loaded image sits on disk. Each light check reduces a pixel
 * region to one colour, takes its luminance and compares it with a fixed threshold. The controller
 * hands a CacheListener the image's file once that file is known.
 */
package ru.quavorio.sovalite.utils.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.utils.debugging.Logger;

public class PlayerUtils {
    /**
     * Cutoff used by isLightStatusBar. Covers use the lower value below, so they are called light
     * more readily.
     */
    private static final double LIGHT_THRESHOLD = 0.72;
    private static final double LIGHT_THRESHOLD_COVER = 0.6;

    /**
     * Samples a strip 36dp tall, centred vertically and inset 12dp from each side, then tests its
     * luminance against 0.6. If dp(12) is 24, a 300x300 bitmap gives a 252x72 strip starting at x
     * 24, y 114.
     */
    public static boolean isLightCover(Bitmap source) {
        if(source.getWidth() == 0) return false;
        WindowManager wm = (WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int diff = SVApp.dp(12);
        int width = source.getWidth() - SVApp.dp(24);
        int height = SVApp.dp(36);
        int[] colors = new int[width * height];
        source.getPixels(colors, 0, width, diff, (source.getHeight() - height) / 2, width, height);
        // The sums are longs, so even a large strip of 255-valued channels cannot overflow.
        long sumA = 0, sumR = 0, sumG = 0, sumB = 0;
        // The average is taken channel by channel over the packed colour ints.
        for(int a : colors) { sumA += a >>> 24; sumR += (a >> 16) & 0xFF; sumG += (a >> 8) & 0xFF; sumB += a & 0xFF; }
        int n = colors.length;
        // Each channel average is shifted back into its byte, rebuilding one ARGB colour for
        // ColorUtils.
        int avg = (int) (sumA / n) << 24 | (int) (sumR / n) << 16 | (int) (sumG / n) << 8 | (int) (sumB / n);
        double luminance = ColorUtils.calculateLuminance(avg);
        Logger.d("sova-player-utils", "Calculated cover luminance: " + luminance);
        boolean res = luminance >= LIGHT_THRESHOLD_COVER;
        return res;
    }

    public static boolean isLightStatusBar(Bitmap source, int statusBarDp) {
        // A zero-width bitmap or a zero status bar height counts as dark.
        if(source.getWidth() == 0 || statusBarDp == 0) return false;
        WindowManager wm = (WindowManager) SVApp.instance.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // The row count scales statusBarDp by 600 over the display height; for example, 24 on a
        // 1920-pixel-tall display gives 7 rows.
        int realStatusBar = (int) (statusBarDp * 600.0f / size.y);
        int[] colors = new int[source.getWidth() * realStatusBar];
        source.getPixels(colors, 0, source.getWidth(), 0, 0, source.getWidth(), realStatusBar);
        int sum = 0;
        for(int a : colors) sum += a;
        int avg = sum / colors.length;
        // The pixel average and the playlist blur colour are combined by halving their integer sum
        // before the test against 0.72.
        int avgColor = (avg + ContextCompat.getColor(SVApp.instance, R.color.music_playlist_blur_bg_color)) / 2;
        double luminance = ColorUtils.calculateLuminance(avgColor);
        Logger.d("sova-player-utils", "Calculated luminance: " + luminance);
        boolean res = luminance >= LIGHT_THRESHOLD;
        return res;
    }

    public interface CacheListener {
        void onCached(File file);
    }

    public static DraweeController getController(final String uri, CacheListener listener) {
        if(uri.startsWith("file://"))
            listener.onCached(new File(uri.substring(7)));
        return Fresco.newDraweeControllerBuilder().setControllerListener(new ControllerListener<ImageInfo>() {
            @Override
            public void onSubmit(String id, Object callerContext) {}

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                ImageRequest req = ImageRequest.fromUri(Uri.parse(uri));
                // A fresh request for the same URI gives the encoded cache key the pipeline used,
                // so the main disk cache can be asked for the stored file. The listener fires only
                // when that key is present, so for file URIs it may be called a second time.
                CacheKey key = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(req, SVApp.instance);
                if(ImagePipelineFactory.getInstance().getMainFileCache().hasKey(key)) {
                    File file = ((FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(key)).getFile();
                    listener.onCached(file);
                    Logger.d("sova-player-utils", "File cached: " + file);
                }
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {}

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {}

            @Override
            public void onFailure(String id, Throwable throwable) {}

            @Override
            public void onRelease(String id) {}
        }).setUri(uri).build();
    }
}
