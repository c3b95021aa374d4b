/*
 * Draws a small presence indicator: a filled circle with a platform icon on top, or nothing at all
 * when offline. The constructors resolve both colors from theme attributes and load one icon per
 * platform. setStatus, setBackgroundColor and setForegroundColor each change that state and call
 * invalidate so onDraw repaints. Two static helpers turn an integer code into a Status:
 * normalizeCode folds a few large values into the small range, and statusFromCode maps that range
 * onto the enum, falling back to OFFLINE.
 */
package ru.quavorio.sovalite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.RequiresApi;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

import unnamed.DrawableUtils;

public class OnlineView extends View {
    /**
     * Default before any setStatus call, so a fresh view draws the generic mobile icon.
     */
    private Status status = Status.ONLINE_MOBILE_GENERIC;
    /**
     * Paints only the circle; this is the color that setBackgroundColor changes.
     */
    private Paint paint = new Paint();
    private Drawable pcIcon;
    private Drawable windowsIcon;
    private Drawable iosIcon;
    private Drawable androidIcon;
    private Drawable mobileIcon;
    /**
     * Applied to the icon at draw time through a SRC_IN color filter.
     */
    private int foregroundColor;

    /**
     * All four constructors repeat the same setup after their super call, so a change to one has
     * to be copied to the others.
     */
    public OnlineView(Context context) {
        super(context);
        paint.setColor(SVApp.resolveColor(R.attr.onlineBackgroundColor));
        foregroundColor = SVApp.resolveColor(R.attr.onlineForegroundColor);
        pcIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_desktop_24dp);
        windowsIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_windows_24dp);
        iosIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_ios_24dp);
        androidIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_android_24dp);
        mobileIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_mobile_24dp);
    }

    public OnlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(SVApp.resolveColor(R.attr.onlineBackgroundColor));
        foregroundColor = SVApp.resolveColor(R.attr.onlineForegroundColor);
        pcIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_desktop_24dp);
        windowsIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_windows_24dp);
        iosIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_ios_24dp);
        androidIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_android_24dp);
        mobileIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_mobile_24dp);
    }

    public OnlineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(SVApp.resolveColor(R.attr.onlineBackgroundColor));
        foregroundColor = SVApp.resolveColor(R.attr.onlineForegroundColor);
        pcIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_desktop_24dp);
        windowsIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_windows_24dp);
        iosIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_ios_24dp);
        androidIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_android_24dp);
        mobileIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_mobile_24dp);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public OnlineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        paint.setColor(SVApp.resolveColor(R.attr.onlineBackgroundColor));
        foregroundColor = SVApp.resolveColor(R.attr.onlineForegroundColor);
        pcIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_desktop_24dp);
        windowsIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_windows_24dp);
        iosIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_ios_24dp);
        androidIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_android_24dp);
        mobileIcon = DrawableUtils.loadDrawableCopy(R.drawable.ic_mobile_24dp);
    }

    public enum Status {
        OFFLINE, ONLINE_PC, ONLINE_MOBILE_GENERIC, ONLINE_ANDROID, ONLINE_IOS, ONLINE_WINDOWS
    }

    /**
     * The color goes to the circle paint instead of the View background, so the area outside the
     * circle is left unchanged.
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Цвет рисунка внутри кружка
     */
    public void setForegroundColor(@ColorInt int color) {
        foregroundColor = color;
        invalidate();
    }

    public void setStatus(Status status) {
        this.status = status;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // OFFLINE draws nothing; the view stays blank but still takes its space.
        if (status == Status.OFFLINE)
            return;

        int width = getWidth();
        int height = getHeight();

        // The circle is centered, and its radius is half the width, so on a non-square view its
        // size follows the width, not the height.
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
        Drawable drawable = null;
        // OFFLINE has already returned above, so every remaining status picks an icon here.
        switch (status) {
            case ONLINE_ANDROID:
                drawable = androidIcon;
                break;
            case ONLINE_IOS:
                drawable = iosIcon;
                break;
            case ONLINE_WINDOWS:
                drawable = windowsIcon;
                break;
            case ONLINE_PC:
                drawable = pcIcon;
                break;
            case ONLINE_MOBILE_GENERIC:
                drawable = mobileIcon;
                break;
        }
        if (drawable != null) {
            // Insets the icon by a seventh of the width on each side: a 70 px view gives offset 10
            // and bounds 10..60. The same width-based offset is used vertically.
            int offset = width / 7;
            drawable.setBounds(offset, offset, width - offset, height - offset);
            // SRC_IN keeps the icon's shape (its alpha) and fills it with foregroundColor. The
            // filter is set again on every draw, so a new foreground color shows on the next
            // repaint.
            drawable.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
            drawable.draw(canvas);
        }
    }

    /**
     * Several codes share a status (2 and 3, 5 and 6). Every value outside 1..7, including 0 and
     * negatives, falls to OFFLINE.
     */
    public static Status statusFromCode(int code) {
        switch (code) {
            case 1:
                return Status.ONLINE_MOBILE_GENERIC;
            case 2:
            case 3:
                return Status.ONLINE_IOS;
            case 4:
                return Status.ONLINE_ANDROID;
            case 5:
            case 6:
                return Status.ONLINE_WINDOWS;
            case 7:
                return Status.ONLINE_PC;
            default:
                return Status.OFFLINE;
        }
    }

    /**
     * Maps four specific values onto 5, 3, 2 and 4 and returns any other value unchanged, so its
     * result can go straight into statusFromCode: normalizeCode(3502557) gives 5, which becomes
     * ONLINE_WINDOWS.
     */
    public static int normalizeCode(int code) {
        switch (code) {
            case 3502557:
                return 5;
            case 3682744:
                return 3;
            case 3140623:
                return 2;
            case 2274003:
                return 4;
        }
        return code;
    }
}
