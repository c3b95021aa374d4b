package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Implementations draw each frame within the area given by the most recent setBounds call.
 */
public interface FrameRenderer {
    /**
     * Sets the bounds to use to draw the current frame.
     */
    void setBounds(Rect bounds);

    /**
     * Draw the current frame.
     */
    void drawFrame(Canvas canvas, Paint paint, Bitmap nextFrame);
}
