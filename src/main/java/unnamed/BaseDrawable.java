/*
 * Subclasses only implement draw. The two setters store their value and request a redraw, and the
 * opacity is always reported as translucent.
 */
package unnamed;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Drawable that only needs draw(): alpha and colour filter are kept for subclasses to read.
 */
public abstract class BaseDrawable extends Drawable {
    private int alpha = 255;
    private ColorFilter colorFilter;

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // invalidateSelf asks the drawable's callback, usually the view, to redraw.
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public int getOpacity() {
        // Reported whatever the alpha is, even 255.
        return PixelFormat.TRANSLUCENT;
    }
}
