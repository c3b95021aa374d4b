package unnamed;

import android.graphics.drawable.Animatable;
import android.net.Uri;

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

import ru.quavorio.sovalite.SVApp;

public class ImagePrefetch {
    public interface CacheCallback {
        void onCached(File file);
    }

    public static DraweeController prefetchFile(String url, CacheCallback callback) {
        if (url.startsWith("file://"))
            callback.onCached(new File(url.substring(7)));
        return Fresco.newDraweeControllerBuilder().setControllerListener(
                new ControllerListener<ImageInfo>() {
                    // Release, failure, submit and intermediate events are ignored, so a failed
                    // load never reaches the callback.
                    @Override
                    public void onRelease(String id) {
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo,
                                                Animatable animatable) {
                        // Once loaded, report the disk cache file of the image
                        ImageRequest imageRequest = ImageRequest.fromUri(Uri.parse(url));
                        // The key is rebuilt from a fresh request for the same URI, so it only
                        // matches entries stored under the default encoded-key scheme.
                        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, SVApp.instance);
                        // hasKey is checked before getResource, and the cast assumes the disk
                        // cache returns file-backed resources.
                        if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                            File file = ((FileBinaryResource) ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey)).getFile();
                            callback.onCached(file);
                            Logger.d("sova-player-utils", "File cached: " + file);
                        }
                    }

                    @Override
                    public void onSubmit(String id, Object callerContext) {

                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                    }

                    @Override
                    public void onIntermediateImageFailed(String id,
                                                          Throwable throwable) {
                    }
                })
                .setUri(url)
                .build();
    }
}
