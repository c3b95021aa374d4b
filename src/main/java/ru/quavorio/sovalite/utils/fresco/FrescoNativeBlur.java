/*
 * Adapts Fresco's native blur to the BlurView library's BlurAlgorithm interface and blurs bitmaps
 * in place; the shared default instance uses 12 iterations.
 */
package ru.quavorio.sovalite.utils.fresco;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.facebook.imagepipeline.nativecode.NativeBlurFilter;

import eightbitlab.com.blurview.BlurAlgorithm;

/**
 * Fresco's native iterative Box Blur algorithm.
 */

public class FrescoNativeBlur implements BlurAlgorithm {
    private static final FrescoNativeBlur DEFAULT_INSTANCE = new FrescoNativeBlur(12);

    public static FrescoNativeBlur getDefault() {
        return DEFAULT_INSTANCE;
    }

    private int mIterations;

    public FrescoNativeBlur(int iterations) {
        mIterations = iterations;
    }

    @Override
    public Bitmap blur(Bitmap bitmap, float scaleFactor) {
        // The scale factor is truncated and passed as the blur radius, so 7.9 becomes 7; the same
        // bitmap is returned.
        NativeBlurFilter.iterativeBoxBlur(bitmap, mIterations, (int) scaleFactor);
        return bitmap;
    }

    @NonNull
    @Override
    public Bitmap.Config getSupportedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    @Override
    public boolean canModifyBitmap() {
        return false;
    }

    @Override
    public void destroy() {
        // No op
    }
}
