/*
 * Loads the app's native libraries and declares native entry points for authorisation and build
 * checks. The shorter doAuthorize overload passes null for both device values.
 */
package ru.quavorio.sovalite;

import okhttp3.Callback;

public class SovaNative {
    static void loadNativeLibrary() {
        // Loaded in this order; System.loadLibrary throws UnsatisfiedLinkError if either library
        // is missing.
        System.loadLibrary("rlottie");
        System.loadLibrary("sova");
    }

    public static void doAuthorize(String login, String password, String code, String accessToken, boolean isVkch, Callback callback) {
        doAuthorize(login, password, code, accessToken, isVkch, null, null, callback);
    }

    /**
     * Returns void, so results come back through the OkHttp Callback.
     */
    public static native void doAuthorize(String login, String password, String code, String accessToken, boolean isVkch, String didValue, String sdidValue, Callback callback);
    public static native boolean isDebugBuild();
    public static native boolean isOpenBuild();
}
