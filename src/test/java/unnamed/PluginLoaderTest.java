package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    /** Installed apps without the plugin meta-data (this one has other meta-data) are no plugins. */
    @Test
    public void noPluginInstalledFindsNone() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "org.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.enabled = true;
        other.applicationInfo.metaData = new Bundle();
        other.applicationInfo.metaData.putString("sovalitemenuclass", "org.other.app.Menu");
        shadowOf(context.getPackageManager()).installPackage(other);

        PluginLoader.plugins.clear();
        PluginLoader.loadPlugins(context);
        assertTrue(PluginLoader.plugins.isEmpty());
    }
}
