/*
 * Draws two square placeholder cover bitmaps, each a background fill with a tinted icon in the
 * middle, and keeps them in static fields shared by the whole app. createBitmaps must run before
 * getDefaultCover or either drawable getter is used, because those only return or wrap whatever
 * the fields hold. The indicator builder is independent of the bitmaps and can be called at any
 * time.
 */
package ru.quavorio.sovalite.core.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.view.IndicatorDrawable;

import unnamed.ColorUtils;
import unnamed.ColorUtils2;

public class PlayerArtwork {
    private static Bitmap coverBitmap;
    private static Bitmap coverBitmapAlt;

    public static Bitmap getDefaultCover() {
        return coverBitmap;
    }

    public static void createBitmaps(Context context) {
        int background = ColorUtils2.getAttrColor(2130969154);
        Paint paint = new Paint();
        paint.setColor(background);
        paint.setStyle(Paint.Style.FILL);
        // Both sides are 256dp converted to pixels, and the icon below is inset 52dp on every
        // side. That leaves a centred icon 256 - 2 × 52 = 152dp square.
        int w = SVApp.dpToPx(256.0F);
        int h = SVApp.dpToPx(256.0F);
        coverBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(coverBitmap);
        canvas.drawRect(0, 0, w, h, paint);
        int foreground = ColorUtils2.getAttrColor(2130969155);
        Drawable note = ColorUtils.getDrawable(context, 2131231134);
        note.setTint(foreground);
        int m = SVApp.dpToPx(52.0F);
        note.setBounds(m, m, canvas.getWidth() - m, canvas.getHeight() - m);
        note.draw(canvas);
        // The alternate bitmap reuses the same fill paint, size, tint and margin; only the icon
        // drawable differs.
        coverBitmapAlt = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvasAlt = new Canvas(coverBitmapAlt);
        canvasAlt.drawRect(0, 0, w, h, paint);
        Drawable noteAlt = ColorUtils.getDrawable(context, 2131231109);
        noteAlt.setTint(foreground);
        noteAlt.setBounds(m, m, canvasAlt.getWidth() - m, canvasAlt.getHeight() - m);
        noteAlt.draw(canvasAlt);
    }

    /**
     * Each call returns a new drawable, so every view owns its own drawable while all of them
     * share the one bitmap.
     */
    public static Drawable getCoverDrawable() {
        return new BitmapDrawable(SVApp.instance.getResources(), coverBitmap);
    }

    public static Drawable getCoverAltDrawable() {
        return new BitmapDrawable(SVApp.instance.getResources(), coverBitmapAlt);
    }

    /**
     * Builds a fresh IndicatorDrawable on each call, so every track row gets its own instance
     * instead of sharing one drawable.
     */
    public static IndicatorDrawable buildPlayerStyle() {
        return new IndicatorDrawable.Builder()
                .setCount(2131427344)
                .setWidth(2131165555)
                .setMinHeight(2131165553)
                .setMaxHeight(2131165554)
                .setColor(2131099888)
                .setSpacing(2131165552)
                .build();
    }
}
