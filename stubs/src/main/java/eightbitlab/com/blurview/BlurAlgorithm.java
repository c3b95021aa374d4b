/*
 * Stand-in for the BlurView library (package eightbitlab.com.blurview), which no package registry
 * serves. Only the members this app calls.
 */
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap in place or into a new one, and returns the result.
 */
public interface BlurAlgorithm {
    Bitmap blur(Bitmap bitmap, float radius);

    /** The bitmap config that blur() takes. */
    default Bitmap.Config getSupportedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    /** Whether blur() may change the bitmap it is given. */
    default boolean canModifyBitmap() {
        return true;
    }

    /** Frees what the algorithm holds. */
    default void destroy() {
    }
}
