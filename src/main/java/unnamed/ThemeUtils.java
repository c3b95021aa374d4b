/*
 * Returns "dark" when the app's current configuration has night mode set, and "light" otherwise,
 * including when the mode is undefined.
 */
package unnamed;

import android.content.res.Configuration;

import ru.quavorio.sovalite.SVApp;

public class ThemeUtils {
    public static String currentTheme() {
        if ((SVApp.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            return "dark";
        } else {
            return "light";
        }
    }
}
