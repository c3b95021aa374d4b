/*
 * Builds the drawables the UI uses: gradient profile and avatar backgrounds picked by id, rounded
 * and ripple backgrounds from theme attributes, message bubbles with per-corner radii, tinted
 * dialog backgrounds, circles and Fresco loader images. Most methods build a fresh drawable on
 * each call from SVApp.instance resources and the current theme. There are two exceptions:
 * drawableToBitmap may return the drawable's own bitmap, and getVector hands out one shared
 * instance per key from a static cache.
 */
package ru.quavorio.sovalite.utils.general;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.VectorDrawable;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.drawable.NewLoaderProgressBar;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.generic.Triple;

public class DrawableUtils {
    /**
     * Keyed by resource id plus the two colour ints passed to getVector. Entries are only ever
     * added, so each distinct combination stays for the life of the process.
     */
    private static HashMap<Triple<Integer, Integer, Integer>, VectorDrawable> vectorCache = new HashMap<>();
    private static final Random loaderRandom = new Random();

    /**
     * The drawable is rebuilt from its constant state and then mutated. Changing its tint, alpha
     * or bounds then does not leak into other drawables loaded from the same resource.
     */
    public static Drawable getCloned(@DrawableRes int resId) {
        return ContextCompat.getDrawable(SVApp.instance, resId).getConstantState().newDrawable().mutate();
    }

    public static GradientDrawable getProfileGradient(int id) {
        int color1, color2;
        // The last decimal digit of the id picks one of ten colour pairs, so ids 3, 13 and -23 all
        // get the third pair. Ids ending in 0 fall to the default pair, and so does
        // Integer.MIN_VALUE: Math.abs leaves it negative and its remainder is -8.
        switch (Math.abs(id) % 10) {
            case 1:
                color1 = 0xFFBA5370;
                color2 = 0xFFF4E2D8;
                break;
            case 2:
                color1 = 0xFF3A6816;
                color2 = 0xFF89253E;
                break;
            case 3:
                color1 = 0xFFBE93C5;
                color2 = 0xFF7BC6CC;
                break;
            case 4:
                color1 = 0xFF42275A;
                color2 = 0xFF734B6D;
                break;
            case 5:
                color1 = 0xFF141E30;
                color2 = 0xFF243B55;
                break;
            case 6:
                color1 = 0xFF2C3E50;
                color2 = 0xFF4CA1AF;
                break;
            case 7:
                color1 = 0xFFDE6161;
                color2 = 0xFF2657EB;
                break;
            case 8:
                color1 = 0xFF2980B9;
                color2 = 0xFF2C3E50;
                break;
            case 9:
                color1 = 0xFF2C3E50;
                color2 = 0xFF3498DB;
                break;
            default:
                color1 = 0xFFFF7E5F;
                color2 = 0xFFFEB47B;
                break;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColors(new int[]{color1, color2});
        drawable.setGradientType(GradientDrawable.RECTANGLE);
        drawable.setGradientCenter(0, 0);
        drawable.setOrientation(GradientDrawable.Orientation.BL_TR);
        return drawable;
    }

    public static GradientDrawable getAvatarGradient(int id) {
        GradientDrawable drawable = getProfileGradient(id);
        // The radius is far larger than any view side, so the corners meet and a square view shows
        // a round avatar in the profile colours.
        drawable.setCornerRadius(SVApp.dp(1024));
        return drawable;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that already holds a bitmap hands back that same bitmap, not a copy.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size, such as colour fills that report -1, are drawn into a
        // 1x1 bitmap, because a bitmap with a zero side cannot be created.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // This overwrites the drawable's bounds, which also changes them for any view still
        // showing it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void applyLoader(GenericDraweeHierarchy hierarchy) {
        // With the preference on, a randomly chosen GIF is shown centred and unscaled; otherwise
        // the built-in progress drawable is used. A null from createLoader leaves the hierarchy
        // with a null progress image.
        if(Prefs.isCatLoaderEnabled())
            hierarchy.setProgressBarImage(createLoader(), ScalingUtils.ScaleType.CENTER);
        else hierarchy.setProgressBarImage(new NewLoaderProgressBar());
    }

    private static GifDrawable createLoader() {
        int loader;
        switch (loaderRandom.nextInt(3)) {
            case 0:
                loader = R.raw.loader1;
                break;
            case 1:
                loader = R.raw.loader2;
                break;
            case 2:
                loader = R.raw.loader3;
                break;
            default:
                loader = -1;
        }
        if (loader != -1) {
            try {
                final int size = SVApp.dp(52);
                // The intrinsic size is pinned to 52dp both ways, so the CENTER scale type draws
                // the GIF at that size whatever its frame dimensions.
                return new GifDrawable(SVApp.instance.getResources(), loader) {
                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }
                };
            } catch (IOException e) {
                // A GIF that cannot be read yields a null loader instead of an exception.
                e.printStackTrace();
                return null;
            }
        } else return null;
    }

    public static RippleDrawable createRippleRoundedBg(@AttrRes int color, @DimenRes int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(SVApp.instance.getResources().getDimensionPixelSize(radius));
        background.setColor(SVApp.getThemeColor(color));
        // The same rounded shape serves as both content and mask, so the colorControlHighlight
        // ripple is clipped to the rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(SVApp.getThemeColor(android.R.attr.colorControlHighlight)), background, background);
    }

    public static RippleDrawable createRippleRoundedBgGradient(@AttrRes int color1, @AttrRes int color2, @DimenRes int radius) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(SVApp.instance.getResources().getDimensionPixelSize(radius));
        background.setGradientType(GradientDrawable.RECTANGLE);
        background.setGradientCenter(0, 0);
        background.setOrientation(GradientDrawable.Orientation.BL_TR);
        background.setColors(new int[] {SVApp.getThemeColor(color1), SVApp.getThemeColor(color2)});
        return new RippleDrawable(ColorStateList.valueOf(SVApp.getThemeColor(android.R.attr.colorControlHighlight)), background, background);
    }

    public static VectorDrawable getVector(@DrawableRes int id, int color1, int color2) {
        Triple<Integer, Integer, Integer> hash = new Triple<>(id, color1, color2);
        // color1 and color2 only form the cache key and nothing here tints the drawable. If a
        // caller tints the returned instance, every later caller with the same key sees that
        // change.
        if(vectorCache.containsKey(hash)) return vectorCache.get(hash);
        VectorDrawable drawable = (VectorDrawable) ((VectorDrawable)ContextCompat.getDrawable(SVApp.instance, id)).getConstantState().newDrawable().mutate();
        vectorCache.put(hash, drawable);
        return drawable;
    }

    public static Drawable getCircleDrawable(int radius, int color) {
        // The bitmap sides are twice the radius; for example, radius 10 gives a 20x20 bitmap with
        // the circle centred at (10, 10).
        Bitmap out = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        return getCircleDrawable(out, color);
    }

    /**
     * Draws into the passed bitmap itself, so the caller's bitmap is changed. The centre and
     * radius come from integer halves of the width, so on a non-square bitmap the height may clip
     * the circle.
     */
    public static Drawable getCircleDrawable(Bitmap bitmap, int color) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle((bitmap.getWidth()) / 2, (bitmap.getHeight()) / 2, bitmap.getWidth() / 2, paint);
        return new BitmapDrawable(SVApp.instance.getResources(), bitmap);
    }

    public static GradientDrawable getRoundedDrawable(int color, float radius) {
        GradientDrawable back = new GradientDrawable();
        back.setCornerRadius(radius);
        back.setColor(color);
        return back;
    }

    public static Drawable generateColoredAlertDialog(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.bg_rounded_alert_dialog);
        // SRC_IN keeps the background's shape and alpha while replacing its colour with the
        // theme's card colour.
        drawable.setColorFilter(SVApp.getThemeColor(R.attr.bg_card), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable generateMessageDrawable(boolean out, boolean top, boolean bottom, @ColorInt int bgColor) {
        // With the override on, every corner gets the big radius whatever the neighbouring
        // messages are.
        if(Prefs.isOverrideMsgStyleEnabled()) {
            top = true;
            bottom = true;
        }
        GradientDrawable drawable = new GradientDrawable();
        float[] radii;
        Resources res = SVApp.instance.getResources();
        int bigRadius = res.getDimensionPixelSize(R.dimen.message_radius), smallRadius = res.getDimensionPixelSize(R.dimen.message_radius_smaller);
        // setCornerRadii takes x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Outgoing bubbles keep big left corners and shrink a right corner whose flag
        // is false; incoming bubbles mirror this on the left. For example, out with top false and
        // bottom true gives only a small top-right corner.
        if(out) {
            radii = new float[] {
                    bigRadius, bigRadius,
                    top ? bigRadius : smallRadius, top ? bigRadius : smallRadius,
                    bottom ? bigRadius : smallRadius, bottom ? bigRadius : smallRadius,
                    bigRadius, bigRadius
            };
        } else {
            radii = new float[] {
                    top ? bigRadius : smallRadius, top ? bigRadius : smallRadius,
                    bigRadius, bigRadius,
                    bigRadius, bigRadius,
                    bottom ? bigRadius : smallRadius, bottom ? bigRadius : smallRadius
            };
        }
        drawable.setCornerRadii(radii);
        // Outgoing bubbles ignore bgColor and take the two-colour gradient from ThemeEngine;
        // incoming bubbles are filled with bgColor.
        if(out) {
            drawable.setGradientType(GradientDrawable.RECTANGLE);
            drawable.setGradientCenter(0, 0);
            drawable.setOrientation(GradientDrawable.Orientation.BL_TR);
            drawable.setColors(new int[] {
                            ThemeEngine.getColor(R.attr.imOutBgColorFirst),
                            ThemeEngine.getColor(R.attr.imOutBgColorSecond)
            });
        } else drawable.setColor(bgColor);
        return drawable;
    }
}
