/*
 * Fills a Theme from a color scheme given either as a schema entry or as JSON. Both constructors
 * copy the id, author, display name, dark flag and status-bar flag. They then resolve each
 * attribute name to a resource id and store its hex color in the inherited colors map, which must
 * already exist.
 */
package unnamed;

import android.content.res.Resources;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quavorio.sovalite.SVApp;

public class ColorTheme extends Theme {
    public ColorTheme(ThemeSchema.ThemeEntry entry) {
        themeName = entry.getId();
        author = entry.getAuthor();
        parentTheme = entry.getName();
        isOverlay = entry.getLightStatusBar();
        isDark = entry.getDark();
        Resources resources = SVApp.instance.getResources();
        String packageName = SVApp.instance.getPackageName();
        for (ThemeSchema.ColorEntry c : entry.getItemsList()) {
            int resId = resources.getIdentifier(c.getAttrName(), "attr", packageName);
            // Parsing as long and then narrowing keeps eight-digit ARGB values working: "FF000000"
            // is 4278190080 as a long and becomes -16777216 as an int, where Integer.parseInt
            // would throw.
            colors.put(resId, (int) Long.parseLong(c.getColorHex(), 16));
        }
        engineVersion = ThemeManager.getEngineVersion();
    }

    public ColorTheme(JSONObject themeJson) throws JSONException {
        JSONObject items = themeJson.optJSONObject("items");
        // A missing items object yields a theme with no colors; only "id" is required, and absent
        // flags and strings default to false and empty.
        if (items == null) {
            items = new JSONObject();
        }
        themeName = themeJson.getString("id");
        isOverlay = themeJson.optBoolean("light_status_bar");
        author = themeJson.optString("author");
        engineVersion = ThemeManager.getEngineVersion();
        isDark = themeJson.optBoolean("dark");
        parentTheme = themeJson.optString("name");
        Resources resources = SVApp.instance.getResources();
        String packageName = SVApp.instance.getPackageName();
        for (Iterator<String> key = items.keys(); key.hasNext(); ) {
            String k = key.next();
            String c = items.getString(k);
            int resId = resources.getIdentifier(k, "attr", packageName);
            colors.put(resId, (int) Long.parseLong(c, 16));
        }
    }
}
