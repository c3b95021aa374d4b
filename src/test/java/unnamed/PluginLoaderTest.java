/*
 * Tests plugin discovery by putting fake packages into Robolectric's package manager with chosen
 * meta-data keys, running PluginLoader.loadPlugins, and looking at the static PluginLoader.plugins
 * list. The second test names TwoItems, a provider in this file that records the ids of the items
 * it handles, as the plugin's menu class, then taps both items in the More list. The static lists
 * plugins and tapped are cleared in finally, so later tests start empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavorio.sovalite.MainActivity2;
import ru.quavorio.sovalite.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    /** Installed apps without the plugin meta-data (this one has other meta-data) are no plugins. */
    @Test
    public void noPluginInstalledFindsNone() {
        Context context = RuntimeEnvironment.getApplication();
        install("org.other.app", "sovalitemenuclass");

        // plugins is static, so it is cleared before loading; the empty check then reflects this
        // load only.
        PluginLoader.plugins.clear();
        PluginLoader.loadPlugins(context);
        assertTrue(PluginLoader.plugins.isEmpty());
    }

    /** A plugin's two menu items stand in the More list, and a tap on each reaches the plugin. */
    @Test
    public void pluginMenuItemsShowInMoreAndReachThePlugin() throws Exception {
        // install maps the sovaliteplugin key to a fixed class name, and the sovalitemenuclass key
        // is added to the same Bundle, naming TwoItems.
        install("org.plugin.app", "sovaliteplugin").applicationInfo.metaData.putString("sovalitemenuclass", TwoItems.class.getName());
        PluginLoader.loadPlugins(RuntimeEnvironment.getApplication());
        StubServer server = StubSession.start();
        try (Shell shell = new Shell().tab(4)) {
            // the plugin's items follow the built-in ones: scrolled to as a finger would
            RecyclerView list = Shell.await(() -> shell.activity.findViewById(R.id.menu_items));
            // The idle lets the list lay out, and the 5000 px scroll brings the plugin items,
            // which follow the built-in ones, into view.
            Shell.idle(500);
            list.scrollBy(0, 5000);
            shell.tap("Plugin one");
            shell.tap("Plugin two");
            // The ids are recorded in tap order, so the list must be exactly 1, then 2.
            assertEquals(Arrays.asList(1, 2), TwoItems.tapped);
        } finally {
            PluginLoader.plugins.clear();
            TwoItems.tapped.clear();
            server.stop();
        }
    }

    public static class TwoItems implements PluginMenuProvider {
        static final List<Integer> tapped = new ArrayList<>();

        @Override
        public List<MenuItem> getMenuItems(Context context) {
            // The MenuBuilder is used only to create MenuItem objects with ids 1 and 2; the menu
            // itself is never shown.
            Menu menu = new MenuBuilder(context);
            return Arrays.asList(menu.add(0, 1, 0, "Plugin one"), menu.add(0, 2, 0, "Plugin two"));
        }

        @Override
        public boolean handleMenuItem(MenuItem item, MainActivity2 activity) {
            // Any id other than 1 or 2 is refused with false and is not recorded.
            if (item.getItemId() != 1 && item.getItemId() != 2) return false;
            tapped.add(item.getItemId());
            return true;
        }
    }

    private static PackageInfo install(String name, String key) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        info.applicationInfo.publicSourceDir = "/data/app/" + name + "/base.apk";
        info.applicationInfo.metaData = new Bundle();
        // Every package gets the given key mapped to the same class-name string, so only the
        // choice of key differs between the two tests.
        info.applicationInfo.metaData.putString(key, "org.other.app.Menu");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }
}
