/*
 * Thin static wrappers: the context-taking methods pass their arguments unchanged to
 * ContextCompat, getColor(int) resolves through SVApp, and luminance forwards to the AndroidX
 * ColorUtils.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import ru.quavorio.sovalite.SVApp;

/**
 * ContextCompat-style resource and permission calls, plus the current theme's attribute colours.
 */
public class ColorUtils {
    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    /**
     * The colour the current theme gives the attribute.
     */
    public static int getColor(int attr) {
        // Unlike the two-argument getColor, the int here is a theme attribute such as
        // R.attr.toolbarIconTint, not a colour resource id.
        return SVApp.resolveColor(attr);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int checkPermission(Context context, String permission) {
        // Also calls checkSelfPermission, so it answers exactly as the method above:
        // PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static double luminance(int color) {
        // Fully qualified because this class has the same simple name; the result runs from 0 for
        // black to 1 for white.
        return androidx.core.graphics.ColorUtils.calculateLuminance(color);
    }
}
