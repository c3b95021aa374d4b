/*
 * Finds installed, enabled packages whose manifest metadata has the key "sovaliteplugin" and whose
 * signing-certificate fingerprints match this app's own. For each match it loads the APK through
 * WrapperUtils. It then instantiates the optional classes named in three further metadata keys: a
 * layout modifier, a menu plugin and an activity lifecycle listener. The modifier and the listener
 * are registered globally. A Plugin record, including a Context whose resources come from the
 * plugin APK, is appended to the static loadedPlugins list. openBitmap decodes an image from a
 * plugin APK's assets folder.
 */
package ru.quavorio.sovalite.plugins;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.themes.ThemedLayoutInflater;
import ru.quavorio.sovalite.utils.debugging.Logger;

public class PluginManager {
    private static final HashMap<String, String> autoLoad = new HashMap<>();

    static {
        autoLoad.put("ru.quavorio.sovalitemusic", "");
    }

    /**
     * Returns one uppercase hex digest per signature, in PackageInfo order. It returns null when
     * the context or its PackageManager is null, or when any lookup or digest throws, e.g.
     * NameNotFoundException for a package that is not installed.
     */
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        try {
            if(context == null || context.getPackageManager() == null)
                return null;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            String[] fingerprints = new String[packageInfo.signatures.length];
            int a = 0;
            for (Signature signature : packageInfo.signatures) {
                // The JCA name "SHA" selects SHA-1, so each fingerprint is 20 bytes, or 40 hex
                // characters.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                fingerprints[a++] = toHex(md.digest());
            }
            return fingerprints;
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bin) {
        BigInteger bi = new BigInteger(1, bin);
        // BigInteger with signum 1 reads the bytes as an unsigned number, and the width
        // bin.length*2 restores leading zeros. For example, bytes {0x00, 0x0A} give value 10,
        // format "%04X" and result "000A".
        return String.format("%0" + (bin.length << 1) + "X", bi);
    }

    public static Bitmap openBitmap(String pkg, String path) throws IOException {
        ZipFile file = new ZipFile(WrapperUtils.getApk(pkg));

        // The path is relative to the APK's assets folder: "a/b.png" reads the zip entry
        // "assets/a/b.png".
        return BitmapFactory.decodeStream(file.getInputStream(file.getEntry("assets/" + path)));
    }

    /**
     * Only appended to, by loadPlugins; nothing here removes entries.
     */
    public static List<Plugin> loadedPlugins = new ArrayList<>();

    /**
     * Every field except pkg, wrappedApk and wrappedContext stays null when its metadata key is
     * absent or when instantiation fails.
     */
    public static class Plugin {
        public String pkg;
        public ThemedLayoutInflater.Modifier layoutModifier;
        public MenuPlugin menuPlugin;
        public WrapperUtils.WrappedApk wrappedApk;
        public Context wrappedContext;
        public Application.ActivityLifecycleCallbacks activityListener;
    }

    public static void loadPlugins(Context context) {
        // GET_META_DATA is needed for applicationInfo.metaData to be filled in; without it
        // metaData is null and every package is skipped.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        String[] ownFingerprints = getCertificateFingerprint(context, context.getPackageName());
        for(PackageInfo pkg : packages) {
            ApplicationInfo ai = pkg.applicationInfo;
            if(!ai.enabled || ai.metaData == null || !ai.metaData.containsKey("sovaliteplugin")) continue;
            // Arrays.equals compares element by element, so the candidate must have the same
            // signatures in the same order. If this app's own fingerprints could not be read, no
            // plugin loads.
            if(ownFingerprints == null || !Arrays.equals(ownFingerprints, getCertificateFingerprint(context, ai.packageName))) continue;
            Logger.d("sova", "Loading plugin " + ai.packageName);
            Plugin plugin = new Plugin();
            plugin.pkg = ai.packageName;
            plugin.wrappedApk = WrapperUtils.load(WrapperUtils.getApk(plugin.pkg));
            // A single try covers all three instantiations, so an exception in one skips those
            // after it. The plugin is still added with whatever fields were set, e.g. a failing
            // modifier leaves menuPlugin and activityListener null.
            try {
                if(ai.metaData.containsKey("sovalitelayoutmodifier")) {
                    plugin.layoutModifier = (ThemedLayoutInflater.Modifier) Class.forName(ai.metaData.getString("sovalitelayoutmodifier")).newInstance();
                    ThemedLayoutInflater.modifiers.add(plugin.layoutModifier);
                }
                if(ai.metaData.containsKey("sovalitemenuclass"))
                    plugin.menuPlugin = (MenuPlugin) Class.forName(ai.metaData.getString("sovalitemenuclass")).newInstance();
                if(ai.metaData.containsKey("sovaliteactivitylistener")) {
                    plugin.activityListener = (Application.ActivityLifecycleCallbacks) Class.forName(ai.metaData.getString("sovaliteactivitylistener")).newInstance();
                    SVApp.instance.registerActivityLifecycleCallbacks(plugin.activityListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Delegates everything to the application except getResources, which answers from the
            // plugin APK. That is null if building the WrappedApk failed, because its constructor
            // swallows exceptions.
            plugin.wrappedContext = new ContextWrapper(SVApp.instance) {
                @Override
                public Resources getResources() {
                    return plugin.wrappedApk.getWrappedResources();
                }
            };
            loadedPlugins.add(plugin);
        }
    }
}
