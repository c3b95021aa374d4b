/*
 * Static helpers that build drawables for the UI: copies of resource drawables, gradient avatars,
 * ripples, rounded shapes, circle bitmaps, message bubble corners and a Fresco loading
 * placeholder. Colours come from resources, from theme attributes resolved through the
 * application, or from settings flags. Vector drawables are memoised in a static map keyed by
 * resource, size and tint, and every other helper builds a fresh drawable on each call.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.VectorDrawable;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import pl.droidsonroids.gif.GifDrawable;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.view.drawable.SpinnerDrawable;
import ru.quavorio.sovalite.R;

public class DrawableUtils {
    /**
     * newDrawable followed by mutate yields a copy whose state can change without affecting other
     * drawables loaded from the same resource.
     */
    public static Drawable loadDrawableCopy(int res) {
        return ColorUtils.getDrawable(SVApp.instance, res).getConstantState().newDrawable().mutate();
    }

    /**
     * GradientDrawable limits the radius to the shape's size, so this large value rounds it into a
     * full circle or pill.
     */
    public static GradientDrawable roundedGradient(int index) {
        GradientDrawable drawable = gradientForIndex(index);
        drawable.setCornerRadius(SVApp.dpToPx(1024));
        return drawable;
    }

    /**
     * Chooses one of six colour pairs by the absolute index mod 6, e.g. 7 and -13 both pick pair
     * 1. Index 0 and Integer.MIN_VALUE (remainder -2) fall to the default pair.
     */
    public static GradientDrawable gradientForIndex(int index) {
        int color0;
        int color1;
        switch (Math.abs(index) % 6) {
            case 1:
                color0 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_1_0);
                color1 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_1_1);
                break;
            case 2:
                color0 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_2_0);
                color1 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_2_1);
                break;
            case 3:
                color0 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_3_0);
                color1 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_3_1);
                break;
            case 4:
                color0 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_4_0);
                color1 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_4_1);
                break;
            case 5:
                color0 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_5_0);
                color1 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_5_1);
                break;
            default:
                color0 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_0_0);
                color1 = ColorUtils.getColor(SVApp.instance, R.color.avatar_gradient_0_1);
                break;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColors(new int[]{color0, color1});
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setGradientCenter(0, 0);
        // The colours run from bottom-left to top-right.
        drawable.setOrientation(GradientDrawable.Orientation.BL_TR);
        return drawable;
    }

    /**
     * A BitmapDrawable with a bitmap returns that same bitmap, not a copy. Every other drawable is
     * rendered into a new ARGB_8888 bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as a plain colour, are drawn into a 1x1
        // bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // This changes the drawable's own bounds as a side effect.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The settings flag chooses a random animated placeholder, otherwise a spinner as the progress
     * image. If the GIF cannot be read, null is passed as the placeholder.
     */
    public static void applyPlaceholder(GenericDraweeHierarchy hierarchy) {
        if (AppSettings.isCatLoader()) {
            hierarchy.setPlaceholderImage(createRandomGif(), ScalingUtils.ScaleType.CENTER_CROP);
        } else {
            hierarchy.setProgressBarImage(new SpinnerDrawable());
        }
    }

    private static final Random random = new Random();

    private static GifDrawable createRandomGif() {
        GifDrawable drawable = null;
        int gifId;
        switch (random.nextInt(3)) {
            case 0:
                gifId = R.raw.loader0;
                break;
            case 1:
                gifId = R.raw.loader1;
                break;
            case 2:
                gifId = R.raw.loader2;
                break;
            default:
                gifId = -1;
        }
        if (gifId != -1) {
            try {
                int size = SVApp.dpToPx(52);
                // The intrinsic size is fixed to a 52dp square, so the hierarchy scales from that
                // box instead of the frame size.
                drawable = new GifDrawable(SVApp.instance.getResources(), gifId) {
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
                // A read failure is only logged, and the method then returns null.
                e.printStackTrace();
            }
        }
        return drawable;
    }

    /**
     * color is a theme attribute and corners a dimension resource. The same shape serves as
     * content and mask, so the ripple stays inside the rounded rect.
     */
    public static RippleDrawable rippleRounded(int color, int corners) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(SVApp.instance.getResources().getDimensionPixelSize(corners));
        d.setColor(SVApp.resolveColor(color));
        return new RippleDrawable(ColorStateList.valueOf(SVApp.resolveColor(android.R.attr.colorControlHighlight)), d, d);
    }

    /**
     * Gradient variant, running bottom-left to top-right like gradientForIndex.
     */
    public static RippleDrawable rippleGradient(int color1, int color2, int corners) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(SVApp.instance.getResources().getDimensionPixelSize(corners));
        d.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        d.setGradientCenter(0, 0);
        d.setOrientation(GradientDrawable.Orientation.BL_TR);
        d.setColors(new int[]{SVApp.resolveColor(color1), SVApp.resolveColor(color2)});
        return new RippleDrawable(ColorStateList.valueOf(SVApp.resolveColor(android.R.attr.colorControlHighlight)), d, d);
    }

    /**
     * Entries are never removed here. Each cached drawable is shared by all callers asking with
     * the same key.
     */
    private static HashMap<Triple<Integer, Integer, Integer>, VectorDrawable> cache = new HashMap<>();

    /**
     * The key joins resource, size and tint, so the same resource with a different size or tint
     * gets its own mutable copy.
     */
    public static VectorDrawable getCachedVector(int drawable, int overrideSize, int tintColor) {
        Triple<Integer, Integer, Integer> ref = new Triple<>(drawable, overrideSize, tintColor);
        if (cache.containsKey(ref)) {
            return cache.get(ref);
        } else {
            // A resource that is not a VectorDrawable throws ClassCastException here.
            VectorDrawable d = (VectorDrawable) ((VectorDrawable) ColorUtils.getDrawable(SVApp.instance, drawable)).getConstantState().newDrawable().mutate();
            cache.put(ref, d);
            return d;
        }

    }

    public static Drawable createCircleDrawable(int radius, int color) {
        // The bitmap side is twice the radius. Zero or negative values make
        // createBitmap throw.
        int size = radius * 2;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        return circleDrawable(bitmap, color);
    }

    /**
     * Paints an anti-aliased circle into the given bitmap in place, centred and with radius
     * width/2, e.g. a 40x40 bitmap gets centre 20,20 and radius 20.
     */
    public static Drawable circleDrawable(Bitmap bitmap, int color) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        return new BitmapDrawable(SVApp.instance.getResources(), bitmap);
    }

    /**
     * colorAttr is a theme attribute; cornerRes is a dimension read without rounding to pixels.
     */
    public static GradientDrawable roundedBackground(int colorAttr, int cornerRes) {
        return roundedRect(SVApp.resolveColor(colorAttr), SVApp.instance.getResources().getDimension(cornerRes));
    }

    public static GradientDrawable roundedRect(int color, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Radii pairs are top-left, top-right, bottom-right and bottom-left. With onlyTop the left
     * corners are normal and the flags choose the right ones; otherwise the right corners are
     * normal and the flags choose top-left and bottom-left. A true flag gives the normal radius, a
     * false one the tail radius.
     */
    public static Drawable cornerDrawable(boolean onlyTop, boolean topRightRound, boolean bottomRightRound, int color) {
        // The override setting forces both flags true, so every corner gets the normal radius.
        if (AppSettings.isOverrideMsgStyle()) {
            topRightRound = true;
            bottomRightRound = true;
        }
        GradientDrawable person = new GradientDrawable();
        Resources resources = SVApp.instance.getResources();
        final int photo_corners_normal = resources.getDimensionPixelSize(R.dimen.message_photo_corners_normal);
        final int photo_corners_tail = resources.getDimensionPixelSize(R.dimen.message_photo_corners_tail);
        if (onlyTop) {
            person.setCornerRadii(new float[]{photo_corners_normal, photo_corners_normal, topRightRound ? photo_corners_normal : photo_corners_tail, topRightRound ? photo_corners_normal : photo_corners_tail,
                    bottomRightRound ? photo_corners_normal : photo_corners_tail, bottomRightRound ? photo_corners_normal : photo_corners_tail, photo_corners_normal, photo_corners_normal});
        } else {
            person.setCornerRadii(new float[]{topRightRound ? photo_corners_normal : photo_corners_tail, topRightRound ? photo_corners_normal : photo_corners_tail, photo_corners_normal, photo_corners_normal,
                    photo_corners_normal, photo_corners_normal, bottomRightRound ? photo_corners_normal : photo_corners_tail, bottomRightRound ? photo_corners_normal : photo_corners_tail});
        }
        // With onlyTop, the color argument is not used and a two-colour theme gradient fills the
        // shape.
        if (onlyTop) {
            person.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            person.setGradientCenter(0, 0);
            person.setOrientation(GradientDrawable.Orientation.BL_TR);
            person.setColors(new int[]{ColorUtils.getColor(2130968963), ColorUtils.getColor(2130968964)});
        } else {
            person.setColor(color);
        }
        return person;
    }
}
