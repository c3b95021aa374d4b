/*
 * Decides whether typing is hidden for a peer id, using the same range-to-bit scheme as
 * ChatFlagHelper with the Dnt mode and lists. An excluded id is never hidden.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

public class UserFlagHelper {
    public static Drawable activeIcon = SVApp.instance.getDrawable(R.drawable.ic_no_typing_24);
    public static Drawable inactiveIcon = SVApp.instance.getDrawable(R.drawable.ic_typing_24);

    public static boolean isTypingHidden(int id) {
        return (UserFlagHelper.matchesDntMode(id) || AppSettings.getDntList().contains(id)) && !AppSettings.getDntExcList().contains(id);
    }

    public static boolean matchesDntMode(int id) {
        // Example: id 5 gives type 2, so mode 2 or 3 matches it and mode 4 does not.
        int type = (id > 2000000000) ? 1 << 2 : (id > 0) ? 1 << 1 : (id < 0) ? 1 << 3 : 1;
        int mode = AppSettings.getDntMode();
        return (mode & 1) > 0 || (type & mode) > 0;
    }

    public static boolean isExcluded(int id) {
        return AppSettings.getDntExcList().contains(id);
    }
}
