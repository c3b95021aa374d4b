/*
 * Registers the device for FCM push delivery with the given token, sending the app version, the
 * Android SDK level and the device's ANDROID_ID.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppVersion;
import ru.quavorio.sovalite.core.api.ApiRequest;

public class RegisterDeviceRequest extends ApiRequest<Void> {
    @SuppressLint("HardwareIds")
    public RegisterDeviceRequest(String token) {
        super("account.registerDevice");
        param("app_version", AppVersion.get(AppVersion.Feature.OFFICIAL_VERSION_INT));
        param("token", token);
        param("system_version", Build.VERSION.SDK_INT);
        param("type", 4);
        param("push_provider", "fcm");
        String deviceId = Settings.Secure.getString(SVApp.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
        param("device_id", deviceId);
        // The device name wraps the ANDROID_ID hash code in a fixed prefix and suffix, so it is
        // stable per device; a hash of 12345 gives "G12345LM" after the prefix, and a negative
        // hash keeps its minus sign.
        param("device_name", "Samsung G" + deviceId.hashCode() + "LM");
    }
}
