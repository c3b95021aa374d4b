package unnamed;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import dalvik.system.BaseDexClassLoader;

/**
 * Adds the code of another APK (a plugin) to a class loader of this app, so that its classes can
 * be found by name, through the loader's hidden path list.
 */
public class ClassLoaderPatcher {

    public static void loadDex(Context context, File dexFile, File optimizedDir, ClassLoader loader) throws Exception {
        Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
        pathListField.setAccessible(true);
        Object pathList = pathListField.get(loader);
        Method addDexPath = pathList.getClass().getDeclaredMethod("addDexPath", String.class, File.class);
        addDexPath.setAccessible(true);
        addDexPath.invoke(pathList, dexFile.getAbsolutePath(), optimizedDir);
    }
}
