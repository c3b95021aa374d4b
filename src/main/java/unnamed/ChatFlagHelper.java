/*
 * Decides for each peer id whether a setting applies. Either the mode bitmask or the explicit list
 * must include the id, and the exception list overrides both.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

public class ChatFlagHelper {
    public static Drawable onIcon = SVApp.instance.getDrawable(R.drawable.ic_outline_keyboard_return_24);
    public static Drawable offIcon = SVApp.instance.getDrawable(R.drawable.ic_baseline_keyboard_return_24);

    public static boolean isAllowed(int id) {
        return (hasPermission(id) || AppSettings.getDnrList().contains(id)) && !AppSettings.getDnrExcList().contains(id);
    }

    public static boolean hasPermission(int id) {
        // Each id range gets a type bit: above 2000000000 gives 4, other positive ids give 2,
        // negative ids give 8, and zero gives 1. Mode bit 1 matches every id.
        int type = (id > 2000000000) ? 1 << 2 : (id > 0) ? 1 << 1 : (id < 0) ? 1 << 3 : 1;
        int mode = AppSettings.getDnrMode();
        return (mode & 1) > 0 || (type & mode) > 0;
    }

    public static boolean isBlocked(int id) {
        return AppSettings.getDnrExcList().contains(id);
    }
}
