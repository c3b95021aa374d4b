/*
 * A Fresco postprocessor that downsamples an image by an integer factor, runs a native iterative
 * box blur on the small copy, and can tint the result. The blurred bitmap is drawn back onto
 * itself through blurPaint, whose colour filter is set only when tinting is wanted.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory;
import com.facebook.imagepipeline.nativecode.NativeBlurFilter;
import com.facebook.imagepipeline.request.BasePostprocessor;

public class BitmapBlurProcessor extends BasePostprocessor {

    private final Paint sourcePaint = new Paint();
    private final int blurRadius;
    private final int iterations;
    private final int sampling;
    private Paint blurPaint = new Paint();
    /**
     * SRC_IN keeps each pixel's alpha and replaces its colour with the tint.
     */
    private ColorFilter tintFilter = new PorterDuffColorFilter(ColorUtils.getColor(2130968660), PorterDuff.Mode.SRC_IN);

    /**
     * Instantiates the processor to perform a blur operation on a Bitmap
     *
     * @param iterations The number of iterations to run the blur effect
     * @param blurRadius The radius the blur should have on the bitmap
     * @param sampling   The sampling rate to be used to downsample the image
     */
    public BitmapBlurProcessor(int iterations, int blurRadius, int sampling) {
        // sampling divides both the size and the radius, so it must be positive. This form always
        // applies the tint.
        Preconditions.checkArgument(sampling > 0);
        this.iterations = iterations;
        this.blurRadius = blurRadius;
        this.sampling = sampling;

        blurPaint.setColorFilter(tintFilter);
    }

    /**
     * Same as above, but the tint filter is attached only when needTint is true; otherwise
     * blurPaint draws unfiltered.
     */
    public BitmapBlurProcessor(int iterations, int blurRadius, int sampling, boolean needTint) {
        Preconditions.checkArgument(sampling > 0);
        this.iterations = iterations;
        this.blurRadius = blurRadius;
        this.sampling = sampling;
        if (needTint) {
            blurPaint.setColorFilter(tintFilter);
        }
    }

    @Override
    public CloseableReference<Bitmap> process(Bitmap sourceBitmap, PlatformBitmapFactory bitmapFactory) {
        // Integer division sets the output size, e.g. 1000x750 with sampling 4 gives 250x187.
        CloseableReference<Bitmap> destRef = bitmapFactory.createBitmap(
                sourceBitmap.getWidth() / sampling,
                sourceBitmap.getHeight() / sampling);

        try {
            Bitmap destBitmap = destRef.get();
            Canvas canvas = new Canvas(destBitmap);
            Rect rect = new Rect(0, 0, destBitmap.getWidth(), destBitmap.getHeight());
            // draw source to destination with scaling
            canvas.drawBitmap(sourceBitmap, null, rect, sourcePaint);
            // The radius is scaled to the smaller bitmap but kept at least 1: radius 10 with
            // sampling 4 gives 2, radius 2 with sampling 4 gives 1.
            NativeBlurFilter.iterativeBoxBlur(destBitmap, iterations, Math.max(1, blurRadius / sampling));
            canvas.drawBitmap(destBitmap, 0f, 0f, blurPaint);
            // Returns a cloned reference, and the finally block closes the local one, so the
            // bitmap lives on through the returned clone alone.
            return CloseableReference.cloneOrNull(destRef);
        } finally {
            CloseableReference.closeSafely(destRef);
        }
    }
}
