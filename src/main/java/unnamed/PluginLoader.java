/*
 * Finds installed apps whose manifest meta-data marks them as plugins and records each in the
 * static plugins list. For every match it builds resources from the package's APK, optionally
 * instantiates a menu provider and an activity lifecycle listener named by further meta-data keys,
 * registers the listener on the application, and wraps the application context so it serves the
 * plugin's resources.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.quavorio.sovalite.SVApp;

@SuppressWarnings("deprecation")
public class PluginLoader {
    /**
     * Used as a set of package names that are skipped even if they carry the plugin marker; only
     * the keys matter.
     */
    private static final HashMap<String, String> ignoredPackages = new HashMap<>();
    static {
        ignoredPackages.put("ru.quavorio.sovalitemusic", "");
    }

    /**
     * Only ever appended to; loadPlugins does not clear it, so a second call adds every plugin
     * again and registers its listener twice.
     */
    public static List<PluginInfo> plugins = new ArrayList<>();

    public static void loadPlugins(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo info : infos) {
            ApplicationInfo applicationInfo = info.applicationInfo;
            // metaData is null when the manifest declares none, so that check must come before the
            // key lookup.
            if (!applicationInfo.enabled || ignoredPackages.containsKey(applicationInfo.packageName) || applicationInfo.metaData == null || !applicationInfo.metaData.containsKey("sovaliteplugin"))
                continue;
            Logger.log("sova", "Loading plugin " + applicationInfo.packageName);
            final PluginInfo plugin = new PluginInfo();
            plugin.packageName = applicationInfo.packageName;
            plugin.resources = ResourceLoader.fromPath(ResourceLoader.getSourceDir(plugin.packageName));
            // Class lookup, cast or construction failures are only logged; since both lookups
            // share one try, a bad menu class also stops the listener from loading, while the
            // plugin is still added.
            try {
                if (applicationInfo.metaData.containsKey("sovalitemenuclass"))
                    plugin.menu = (PluginMenuProvider) Class.forName(applicationInfo.metaData.getString("sovalitemenuclass")).newInstance();
                if (applicationInfo.metaData.containsKey("sovaliteactivitylistener")) {
                    plugin.activityCallbacks = (Application.ActivityLifecycleCallbacks) Class.forName(applicationInfo.metaData.getString("sovaliteactivitylistener")).newInstance();
                    SVApp.instance.registerActivityLifecycleCallbacks(plugin.activityCallbacks);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            plugin.context = new ContextWrapper(SVApp.instance) {
                @Override
                public Resources getResources() {
                    // Read on every call, so if building the plugin resources failed this returns
                    // null.
                    return plugin.resources.getResources();
                }
            };
            plugins.add(plugin);
        }
    }

    public static class PluginInfo {
        public String packageName;
        public ResourceLoader.PluginResources resources;
        public Context context;
        public PluginMenuProvider menu;
        public Application.ActivityLifecycleCallbacks activityCallbacks;
    }
}
