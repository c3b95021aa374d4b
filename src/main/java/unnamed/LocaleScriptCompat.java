/*
 * Finds the likely script subtag of a locale across Android versions. A static initializer picks
 * the mechanism by SDK level: below 21 it looks up string-based methods of the platform's internal
 * ICU class by reflection, from 21 to 23 the Locale-based addLikelySubtags, and from 24 nothing,
 * since the public ULocale API is used. getLikelyScript then branches on the same SDK levels.
 */
package unnamed;

import android.icu.util.ULocale;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public final class LocaleScriptCompat {
    private static Method getScriptMethod;
    private static Method addLikelySubtagsMethod;

    static {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                Class clsICU = Class.forName("libcore.icu.ICU");
                if (clsICU != null) {
                    getScriptMethod = clsICU.getMethod("getScript", new Class[]{
                            String.class
                    });
                    addLikelySubtagsMethod = clsICU.getMethod("addLikelySubtags", new Class[]{
                            String.class
                    });
                }
            } catch (Exception exc) {
                // Below 21 a failed lookup is only logged; the legacy helpers then see null
                // methods and fall back.
                getScriptMethod = null;
                addLikelySubtagsMethod = null;
                Log.w("ICUCompat", exc);
            }
        } else if (Build.VERSION.SDK_INT < 24) {
            try {
                addLikelySubtagsMethod = Class.forName("libcore.icu.ICU").getMethod("addLikelySubtags", new Class[]{
                        Locale.class
                });
            } catch (Exception exc) {
                // From 21 to 23 a failed lookup aborts class initialization, so any use of this
                // class fails on such devices.
                throw new IllegalStateException(exc);
            }
        }
    }

    public static String getLikelyScript(Locale locale) {
        if (Build.VERSION.SDK_INT >= 24)
            return ULocale.addLikelySubtags(ULocale.forLocale(locale)).getScript();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                return ((Locale) addLikelySubtagsMethod.invoke(null, locale)).getScript();
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.w("ICUCompat", e);
            }
            // Reached when the reflective call fails; the locale's own script, possibly empty, is
            // returned instead.
            return locale.getScript();
        }
        // Below 21 the locale goes through the string-based pair: add likely subtags, then read
        // the script of the resulting string.
        String newLoc = addLikelySubtagsLegacy(locale);
        if (newLoc != null)
            return getScriptLegacy(newLoc);
        return null;
    }

    private static String getScriptLegacy(String localeStr) {
        try {
            if (getScriptMethod != null)
                return (String) getScriptMethod.invoke(null, localeStr);
        } catch (IllegalAccessException e) {
            Log.w("ICUCompat", e);
        } catch (InvocationTargetException e) {
            Log.w("ICUCompat", e);
        }
        return null;
    }

    private static String addLikelySubtagsLegacy(Locale locale) {
        String localeStr = locale.toString();
        try {
            if (addLikelySubtagsMethod != null)
                return (String) addLikelySubtagsMethod.invoke(null, new Object[]{
                        localeStr
                });
        } catch (IllegalAccessException e) {
            Log.w("ICUCompat", e);
        } catch (InvocationTargetException e) {
            Log.w("ICUCompat", e);
        }
        // Without the method, or after a failed call, the locale string is returned unchanged so a
        // script lookup can still be tried.
        return localeStr;
    }
}
