/*
 * Implemented by plugin menu classes: getMenuItems supplies items for a context, and
 * handleMenuItem receives a chosen item with the MainActivity2 instance and answers with a
 * boolean.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;

import java.util.List;

import ru.quavorio.sovalite.MainActivity2;

public interface PluginMenuProvider {
    boolean handleMenuItem(MenuItem item, MainActivity2 activity);
    List<MenuItem> getMenuItems(Context context);
}
