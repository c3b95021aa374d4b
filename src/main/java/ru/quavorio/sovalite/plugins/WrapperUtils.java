/*
 * Maps an installed package to the path of its APK and wraps that APK. The WrappedApk constructor
 * first passes the APK to InjectorUtils.inject, along with an "optimized" app directory and the
 * app's class loader. It then builds a standalone Resources over the APK through reflection on
 * hidden AssetManager and ResourcesImpl APIs, using the host app's display metrics and
 * configuration. initApp creates an Application class by name, attaches the host application as
 * its base context, then calls onCreate.
 */
package ru.quavorio.sovalite.plugins;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Method;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.utils.general.InjectorUtils;
import ru.quavorio.sovalite.utils.general.ReflectionUtil;

public class WrapperUtils {
    /**
     * Returns publicSourceDir, the APK path, or null after printing the stack trace when the
     * package is not installed.
     */
    public static String getApk(String pkg) {
        PackageManager pm = SVApp.instance.getPackageManager();
        try {
            return pm.getPackageInfo(pkg, 0).applicationInfo.publicSourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static WrappedApk load(String apk) {
        return load(new File(apk));
    }

    public static WrappedApk load(File apk) {
        return new WrappedApk(apk);
    }

    public static class WrappedApk {
        private File apk;
        private Resources wrappedResources;

        @SuppressLint("PrivateApi")
        private WrappedApk(File apk) {
            try {
                this.apk = apk;
                InjectorUtils.inject(SVApp.instance, this.apk, SVApp.instance.getDir("optimized", 0), SVApp.class.getClassLoader());
                AssetManager assetManager = AssetManager.class.newInstance();
                Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
                // addAssetPath returns a cookie, and 0 means the path was not added. Throwing
                // sends control to the catch below, which leaves wrappedResources null.
                if (addAssetPath.invoke(assetManager, this.apk.getAbsolutePath()) == Integer.valueOf(0)) {
                    throw new RuntimeException();
                }
                Class<?> resourcesImplClass = Class.forName("android.content.res.ResourcesImpl");
                Class<?> displayAdjClass = Class.forName("android.view.DisplayAdjustments");
                // Reusing the host's metrics and configuration resolves plugin resources for the
                // same density and locale. DisplayAdjustments is created with its no-argument
                // constructor.
                Object resourcesImpl = resourcesImplClass.getConstructor(AssetManager.class, DisplayMetrics.class, Configuration.class, displayAdjClass).newInstance(assetManager, SVApp.instance.getResources().getDisplayMetrics(), SVApp.instance.getResources().getConfiguration(), displayAdjClass.newInstance());
                // The ClassLoader constructor yields a Resources with no backing implementation;
                // setImpl attaches the ResourcesImpl built above.
                wrappedResources = Resources.class.getConstructor(ClassLoader.class).newInstance(getClass().getClassLoader());
                Method setImpl = Resources.class.getMethod("setImpl", Class.forName("android.content.res.ResourcesImpl"));
                setImpl.invoke(wrappedResources, resourcesImpl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Resources getWrappedResources() {
            return wrappedResources;
        }

        public void initApp(String mainAppClass) {
            try {
                Class mainApp = Class.forName(mainAppClass);
                Application obj = (Application) mainApp.newInstance();
                // attachBaseContext is protected on ContextWrapper, so it is reached reflectively.
                // It runs before onCreate so the Application has a base context during onCreate.
                Method attach = ReflectionUtil.getMethod(ContextWrapper.class, "attachBaseContext", Context.class);
                attach.invoke(obj, SVApp.instance);
                obj.onCreate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
