/*
 * Publishes two launcher shortcuts, music and messages, as the app's dynamic shortcut list on
 * Android 7.1 (API 25) and later, and does nothing on older versions. Both entry points build the
 * same pair through createShortcut. Each shortcut combines a label, a bitmap icon tinted with the
 * current theme colors and an intent aimed at MainActivity. applyShortcuts hands the list to
 * ShortcutManager, so calling updateShortcuts again rebuilds both with fresh labels and colors.
 */
package ru.quavorio.sovalite.utils.generic;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.themes.ThemeEngine;
import ru.quavorio.sovalite.utils.general.DrawableUtils;

public class AndroidShortcutsUtil {

    private static String SHORTCUT_MUSIC_ID = "shortcut_music";
    private static String SHORTCUT_MESSAGES_ID = "shortcut_msg";

    /**
     * Uses the application instance as context, so SVApp.instance must already be set when this
     * runs.
     */
    public static void init() {
        if (supportShortcuts()) {
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            shortcuts.add(createMusicShortcut(SVApp.instance));
            shortcuts.add(createMessagesShortcut(SVApp.instance));
            applyShortcuts(SVApp.instance, shortcuts);
        }
    }

    public static void updateShortcuts(Context context) {
        if (supportShortcuts()) {
            List<ShortcutInfo> shortcuts = new ArrayList<>();
            shortcuts.add(createMusicShortcut(context));
            shortcuts.add(createMessagesShortcut(context));
            applyShortcuts(context, shortcuts);
        }
    }

    private static ShortcutInfo createMusicShortcut(Context context) {
        return createShortcut(context, SHORTCUT_MUSIC_ID, context.getResources().getString(R.string.music),
                R.drawable.shortcut_music, "launchMusicPage");
    }

    private static ShortcutInfo createMessagesShortcut(Context context) {
        return createShortcut(context, SHORTCUT_MESSAGES_ID, context.getResources().getString(R.string.messages),
                R.drawable.shortcut_messages, "launchMessages");
    }

    /**
     * Only reached behind the supportShortcuts check, which is why the API-level annotation
     * suffices. The short label doubles as the long label.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createShortcut(Context context, String id, String shortString, int drawable, String action) {
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(shortString)
                .setLongLabel(shortString)
                .setIcon(Icon.createWithBitmap(createTintedIcon(context, drawable)))
                .setIntent(constructIntent(context, action))
                .build();
    }

    /**
     * setDynamicShortcuts replaces the whole dynamic list, so both shortcuts must be passed
     * together every time.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static void applyShortcuts(Context context, List<ShortcutInfo> shortcuts) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        manager.setDynamicShortcuts(shortcuts);
    }

    /**
     * The resource must be a LayerDrawable with a shortcut_bg layer that is a GradientDrawable and
     * a shortcut_icon layer; anything else fails on the cast or the lookup. The background gets
     * the window color and the glyph the contrast color of the theme active at call time.
     */
    private static Bitmap createTintedIcon(Context context, int drawable) {
        LayerDrawable d = (LayerDrawable) context.getDrawable(drawable);
        ((GradientDrawable) d.findDrawableByLayerId(R.id.shortcut_bg)).setColor(ThemeEngine.getColor(R.attr.window_bg));
        d.findDrawableByLayerId(R.id.shortcut_icon).setTint(ThemeEngine.getColor(R.attr.contrastColor));
        return DrawableUtils.drawableToBitmap(d);
    }

    /**
     * The two shortcut intents differ only in this action string.
     */
    private static Intent constructIntent(Context context, String action) {
        Intent result = new Intent(context, MainActivity.class);
        result.putExtra("is_called_from_shortcut", true);
        result.setAction(action);
        return result;
    }

    private static boolean supportShortcuts() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }
}
