/*
 * Turns an installed package's APK into a Resources object for reading plugin resources.
 * getSourceDir finds the APK path by package name, fromPath and fromFile wrap it, and
 * PluginResources assembles an AssetManager, a ResourcesImpl and a Resources by reflection on
 * framework members outside the public SDK.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import ru.quavorio.sovalite.SVApp;

@SuppressWarnings("deprecation")
public class ResourceLoader {

    public static String getSourceDir(String packageName) {
        PackageManager pm = SVApp.instance.getPackageManager();
        try {
            // publicSourceDir is the path of the package's APK; an unknown package name is logged
            // and yields null.
            return pm.getPackageInfo(packageName, 0).applicationInfo.publicSourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PluginResources fromPath(String sourcePath) {
        return fromFile(new File(sourcePath));
    }

    public static PluginResources fromFile(File file) {
        return new PluginResources(file);
    }

    public static class PluginResources {
        private Resources resources;
        private File file;

        // Builds a Resources instance over the plugin APK through hidden framework APIs
        @SuppressLint("PrivateApi")
        private PluginResources(File file) {
            try {
                this.file = file;

                // Given the APK, a private "optimized" directory and the app's class loader;
                // PluginLoader looks up plugin classes by name only after this constructor
                // returns.
                ClassLoaderPatcher.loadDex(SVApp.instance, this.file, SVApp.instance.getDir("optimized", 0), SVApp.class.getClassLoader());

                AssetManager assets = AssetManager.class.newInstance();
                Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
                // addAssetPath returns 0 when the path could not be added; that case is turned
                // into an exception so the catch below leaves resources null.
                int numberOfAssets = (int) addAssetPath.invoke(assets, this.file.getAbsolutePath());
                if (numberOfAssets == 0)
                    throw new RuntimeException();

                Class resourcesImplClass = Class.forName("android.content.res.ResourcesImpl");
                Class displayAdjustmentsClass = Class.forName("android.view.DisplayAdjustments");

                Constructor resourcesImplClassConstructor = resourcesImplClass.getConstructor(AssetManager.class,
                        DisplayMetrics.class,
                        Configuration.class,
                        displayAdjustmentsClass);
                // The plugin resources take the host app's display metrics and configuration, so
                // density and locale follow the app.
                Object resImpl = resourcesImplClassConstructor.newInstance(assets,
                        SVApp.instance.getResources().getDisplayMetrics(),
                        SVApp.instance.getResources().getConfiguration(),
                        displayAdjustmentsClass.newInstance());
                Constructor resourcesConstructor = Resources.class.getConstructor(ClassLoader.class);
                this.resources = (Resources) resourcesConstructor.newInstance(getClass().getClassLoader());
                Method setImplMethod = Resources.class.getMethod("setImpl", Class.forName("android.content.res.ResourcesImpl"));
                setImplMethod.invoke(resources, resImpl);
            } catch (Exception e) {
                // Any failure, including a hidden member missing on the running Android version,
                // is only logged and leaves resources null, which getResources then returns.
                e.printStackTrace();
            }
        }

        public Resources getResources() {
            return resources;
        }
    }

}
