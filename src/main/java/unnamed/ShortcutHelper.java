/*
 * Publishes two launcher shortcuts, music and messages, as dynamic shortcuts. Each one gets a
 * label from resources, an icon recolored from theme attributes, and an intent that opens
 * MainActivity with an action name and an extra flag. setDynamicShortcuts replaces the whole
 * published set, so each update refreshes the two entries rather than adding more. Below API 25
 * updateShortcutsFor returns before building anything.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.MainActivity;
import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;

/**
 * Helper class for interacting and building shortcuts from other classes
 */
public class ShortcutHelper
{

	/**
	 * Shortcut ids; publishing again under the same ids replaces the existing entries.
	 */
	private static String MUSIC_SHORTCUT_ID = "shortcut_music";
	private static String MSG_SHORTCUT_ID = "shortcut_msg";

	/**
	 * Updates shortcuts for {@link SVApp#instance} context
	 * @see #updateShortcutsFor(Context) updateShortcutsFor
	 */
	public static void updateShortcuts() {
		updateShortcutsFor(SVApp.instance);
	}

	/**
	 * Updates shortcuts for provided {@code context}
	 * @param context Context, for which shortcuts will be implemented
	 */
	public static void updateShortcutsFor(Context context){

		// ShortcutInfo and ShortcutManager exist only from API 25, and this check is what keeps
		// the @TargetApi(25) methods from running on older systems.
		if(!isShortcutSupported())
			return;

		List<ShortcutInfo> shortcuts = new ArrayList<>();
		shortcuts.add(buildMusicShortcut(context));
		shortcuts.add(buildMessagesShortcut(context));
		publishShortcuts(context, shortcuts);
	}
	private static ShortcutInfo buildMusicShortcut(Context context)
	{
		Resources resources = context.getResources();
		// The same string serves as both the short and the long label.
		String label = resources.getString(R.string.music);
		return buildShortcut(context, MUSIC_SHORTCUT_ID, label, R.drawable.ic_stat_music, "launchMusicPage");
	}

	private static ShortcutInfo buildMessagesShortcut(Context context)
	{
		Resources resources = context.getResources();
		String label = resources.getString(R.string.messages);
		return buildShortcut(context, MSG_SHORTCUT_ID, label, R.drawable.ic_stat_messages, "launchMessages");
	}

	@TargetApi(25)
	private static ShortcutInfo buildShortcut(Context context, String id, String label, int iconRes, String actionName)
	{
		return new ShortcutInfo.Builder(context, id)
				.setShortLabel(label)
				.setLongLabel(label)
				.setIcon(Icon.createWithBitmap(loadShortcutIcon(context, iconRes)))
				.setIntent(createLaunchIntent(context, actionName)).build();
	}

	@TargetApi(25)
	private static void publishShortcuts(Context context, List<ShortcutInfo> shortcuts)
	{
		ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
		shortcutManager.setDynamicShortcuts(shortcuts);
	}

	private static Bitmap loadShortcutIcon(Context context, int iconRes)
	{
		// Expects a layer-list drawable with the ic_shortcut_background and ic_shortcut_foreground
		// layers; the background must be a GradientDrawable.
		LayerDrawable drawable = (LayerDrawable) context.getDrawable(iconRes);
		GradientDrawable gradient = (GradientDrawable) drawable.findDrawableByLayerId(R.id.ic_shortcut_background);
		// Colors come from theme attributes at the moment of the update, so shortcuts follow
		// whichever theme is active then.
		gradient.setColor(SVApp.resolveColor(R.attr.shortcut_icon_gradient_color));
		Drawable foreground = drawable.findDrawableByLayerId(R.id.ic_shortcut_foreground);
		foreground.setTint(SVApp.resolveColor(R.attr.shortcut_icon));
		// Flattened to a bitmap because the icon is built with Icon.createWithBitmap.
		return DrawableUtils.toBitmap(drawable);
	}

	private static Intent createLaunchIntent(Context context, String baseAction) {
		Intent intent = new Intent(context, MainActivity.class);
		// The intent carries the action name and this extra, which MainActivity receives when the
		// shortcut is tapped.
		intent.putExtra("is_called_from_shortcut", true);
		intent.setAction(baseAction);

		return intent;
	}

	private static boolean isShortcutSupported() {
		// N_MR1 is API level 25.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
	}
}
