/*
 * Stand-in for the BlurView library (package eightbitlab.com.blurview), which no package registry
 * serves. Only the members this app calls. It blurs for real: each draw renders the part of the
 * root view (given to setupWith) that lies behind this view into a bitmap scaled down by 8, blurs
 * it with the BlurAlgorithm, draws it scaled back up under the children and tints it with the
 * overlay colour.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout implements BlurViewFacade {
    private static final float SCALE = 8f;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ViewGroup root;
    private BlurAlgorithm algorithm;
    private float radius = 16f;
    private int overlayColor;
    private boolean blurEnabled = true;
    private boolean autoUpdate = true;
    private Bitmap bitmap;
    private boolean drawingRoot;

    public BlurView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public BlurViewFacade setupWith(ViewGroup root) {
        this.root = root;
        bitmap = null;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setBlurEnabled(boolean enabled) {
        blurEnabled = enabled;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setBlurAutoUpdate(boolean enabled) {
        autoUpdate = enabled;
        return this;
    }

    @Override
    public BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        return this;
    }

    @Override
    public BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    @Override
    public BlurViewFacade setBlurRadius(float radius) {
        this.radius = radius;
        invalidate();
        return this;
    }

    @Override
    public BlurViewFacade setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // The root is drawn into the bitmap below, and this view is part of it: skip that pass.
        if (drawingRoot) {
            return;
        }
        if (blurEnabled && root != null && getWidth() > 0 && getHeight() > 0) {
            if (bitmap == null || autoUpdate) {
                updateBitmap();
            }
            canvas.save();
            canvas.scale(SCALE, SCALE);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.restore();
        }
        if (overlayColor != 0) {
            canvas.drawColor(overlayColor);
        }
        super.draw(canvas);
    }

    private void updateBitmap() {
        int w = (int) Math.ceil(getWidth() / SCALE);
        int h = (int) Math.ceil(getHeight() / SCALE);
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(0);
        int[] own = new int[2];
        int[] rootPos = new int[2];
        getLocationInWindow(own);
        root.getLocationInWindow(rootPos);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.scale(1 / SCALE, 1 / SCALE);
        bitmapCanvas.translate(rootPos[0] - own[0], rootPos[1] - own[1]);
        drawingRoot = true;
        try {
            root.draw(bitmapCanvas);
        } finally {
            drawingRoot = false;
        }
        if (algorithm != null) {
            bitmap = algorithm.blur(bitmap, radius / SCALE * 2);
        }
    }
}
