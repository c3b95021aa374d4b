/*
 * Stand-in for the native sticker renderer librlottie, which cannot be had here. SovaNative.loadNativeLibrary loads
 * it before libsova; the app's RLottieDrawable declares no native methods (it hands the animation to the Lottie
 * library), so this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
