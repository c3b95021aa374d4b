package unnamed;

import android.graphics.drawable.Animatable;
import android.net.Uri;

import java.io.File;

import ru.quavorio.sovalite.SVApp;

public class ImagePrefetch {
    public interface CacheCallback {
        void onCached(File file);
    }

    public static ImageController prefetchFile(String url, CacheCallback callback) {
        if (url.startsWith("file://"))
            callback.onCached(new File(url.substring(7)));
        ImageController pref = ImageLoading.newControllerBuilder().setControllerListener(
                new ImageLoadListener<LoadedImageInfo>() {
                    @Override
                    public void onRelease(String id) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFinalImageSet(String id, LoadedImageInfo imageInfo,
                                                Animatable animatable) {
                        // Once loaded, report the disk cache file of the image
                        PipelineRequest imageRequest = PipelineRequest.fromUri(Uri.parse(url));
                        // The key is rebuilt from the URL, so it matches the entry the loader
                        // wrote for the same URI.
                        CachedImageKey cacheKey = CacheKeyProvider.getInstance().getEncodedCacheKey(imageRequest, SVApp.instance);
                        // The callback is skipped when the image is not in the main disk cache.
                        if (PipelineProvider.getInstance().getMainFileCache().hasKey(cacheKey)) {
                            File file = ((FileResource) PipelineProvider.getInstance().getMainFileCache().getResource(cacheKey)).getFile();
                            callback.onCached(file);
                            Logger.d("sova-player-utils", "File cached: " + file);
                        }
                    }

                    @Override
                    public void onSubmit(String id, Object callerContext) {

                    }

                    @Override
                    public void onIntermediateImageSet(String id, LoadedImageInfo imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id,
                                                          Throwable throwable) {
                    }
                })
                .setUri(url)
                .build();
        return pref;
    }
}
