/*
 * Builds drawables for circles, rounded backgrounds and chat bubbles. Bubble backgrounds use two
 * corner radii from resources so that corners facing neighbouring messages in a group are tighter.
 * Outgoing bubbles in the light theme get a two-color gradient from the theme instead of the
 * passed color.
 */
package ru.quavorio.sovalite.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.themes.ThemeEngine;

public class DrawableUtils {

    /**
     * Draws a filled circle of the given color onto the passed bitmap itself, centered, with a
     * radius of half its width, then wraps that same bitmap; the bitmap must be mutable for the
     * Canvas.
     */
    public static Drawable getCircleDrawable(Bitmap bitmap, int color) {
        Bitmap output = bitmap;
        Canvas canvas = new Canvas(output);

        final int pxSize = bitmap.getWidth();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(pxSize / 2, bitmap.getHeight() / 2, pxSize / 2, paint);

        return new BitmapDrawable(bitmap);
    }

    public static Drawable getRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        Context context = SVApp.instance;
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Radii are x,y pairs ordered top-left, top-right, bottom-right, bottom-left. On the tail side
     * (right for outgoing, left for incoming) the top corner is large only for a group's first
     * message and the bottom one only for its last. The other side always stays large.
     */
    public static Drawable generateMessageDrawable(boolean isOut, boolean isFirst, boolean isLast, int color) {
        GradientDrawable drawable = new GradientDrawable();

        Resources resources = SVApp.instance.getResources();
        float radius = resources.getDimensionPixelSize(R.dimen.message_radius);
        float smallRadius = resources.getDimensionPixelSize(R.dimen.message_radius_smaller);
        float[] radii;
        if(isOut) {
            radii = new float[] { radius, radius, isFirst ? radius : smallRadius, isFirst ? radius : smallRadius, isLast ? radius : smallRadius, isLast ? radius : smallRadius, radius, radius };
        } else {
            radii = new float[] { isFirst ? radius : smallRadius, isFirst ? radius : smallRadius, radius, radius, radius, radius, isLast ? radius : smallRadius, isLast ? radius : smallRadius };
        }

        drawable.setCornerRadii(radii);
        // Outgoing bubbles in the light theme ignore color and draw a bottom-left to top-right
        // gradient between two theme colors.
        if(isOut && !Prefs.isDarkThemeEnabled()) {
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            drawable.setGradientCenter(0, 0);
            drawable.setOrientation(GradientDrawable.Orientation.BL_TR);
            drawable.setColors(new int[] { ThemeEngine.getColor(R.attr.imOutBgColorFirst), ThemeEngine.getColor(R.attr.imOutBgColorSecond) });
        } else {
            drawable.setColor(color);
        }
        return drawable;
    }
}
