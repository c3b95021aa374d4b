/*
 * Stand-in for the app's closed native library libsova, which cannot be had here. It implements the JNI methods of
 * ru.quavorio.sovalite.SovaNative:
 * - isDebugBuild and isOpenBuild answer false: this is neither a debug nor an open build, so the verification gate
 *   (core/VerifiedBadges, LoginFragment, AccountsFragment) stays in force.
 * - doAuthorize sends the OAuth host's direct-auth request through okhttp3 and hands the reply to the caller's
 *   okhttp3.Callback. Its arguments, in the order its callers (unnamed/LoginFragment) pass them: login and password
 *   (already URL-encoded), the OAuth host (AppSettings.getOauthUrl(); one that holds a scheme, e.g.
 *   http://127.0.0.1:PORT, is used as it is, else https:// is put before it), the 2FA code or null, whether the
 *   code is to come by SMS, the captcha sid and key (key URL-encoded) or nulls, and the callback.
 *   Request: GET {host}/token?grant_type=password&username=..&password=..&2fa_supported=1[&code=..][&force_sms=1]
 *   [&captcha_sid=..&captcha_key=..]. The client id and secret of the real library are not known: none are sent.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define N(ret, name) JNIEXPORT ret JNICALL Java_ru_quavorio_sovalite_SovaNative_##name

/* Appends "<prefix><value>" to the buffer (grown as needed); a null value appends nothing. */
static void append(JNIEnv *env, char **buf, size_t *len, const char *prefix, jstring value, int optional) {
    const char *c = "";
    if (value != NULL) c = (*env)->GetStringUTFChars(env, value, NULL);
    else if (optional) return;
    size_t add = strlen(prefix) + strlen(c);
    *buf = realloc(*buf, *len + add + 1);
    strcpy(*buf + *len, prefix);
    strcat(*buf + *len, c);
    *len += add;
    if (value != NULL) (*env)->ReleaseStringUTFChars(env, value, c);
}

N(jboolean, isDebugBuild)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

N(jboolean, isOpenBuild)(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

N(void, doAuthorize)(JNIEnv *env, jclass cls, jstring login, jstring password, jstring host, jstring code,
                     jboolean forceSms, jstring captchaSid, jstring captchaKey, jobject callback) {
    char *url = calloc(1, 1);
    size_t len = 0;
    const char *h = host == NULL ? "" : (*env)->GetStringUTFChars(env, host, NULL);
    int hasScheme = strstr(h, "://") != NULL;
    if (host != NULL) (*env)->ReleaseStringUTFChars(env, host, h);
    append(env, &url, &len, hasScheme ? "" : "https://", host, 0);
    append(env, &url, &len, "/token?grant_type=password&username=", login, 0);
    append(env, &url, &len, "&password=", password, 0);
    append(env, &url, &len, "&2fa_supported=1", NULL, 0);
    append(env, &url, &len, "&code=", code, 1);
    if (forceSms) append(env, &url, &len, "&force_sms=1", NULL, 0);
    if (captchaSid != NULL) {
        append(env, &url, &len, "&captcha_sid=", captchaSid, 0);
        append(env, &url, &len, "&captcha_key=", captchaKey, 0);
    }
    jstring jurl = (*env)->NewStringUTF(env, url);
    free(url);

    /* new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(callback) */
    jclass clientClass = (*env)->FindClass(env, "okhttp3/OkHttpClient");
    jclass builderClass = (*env)->FindClass(env, "okhttp3/Request$Builder");
    jclass callClass = (*env)->FindClass(env, "okhttp3/Call");
    if (clientClass == NULL || builderClass == NULL || callClass == NULL) return;
    jobject builder = (*env)->NewObject(env, builderClass, (*env)->GetMethodID(env, builderClass, "<init>", "()V"));
    if (builder == NULL) return;
    (*env)->CallObjectMethod(env, builder,
            (*env)->GetMethodID(env, builderClass, "url", "(Ljava/lang/String;)Lokhttp3/Request$Builder;"), jurl);
    if ((*env)->ExceptionCheck(env)) return;
    jobject request = (*env)->CallObjectMethod(env, builder,
            (*env)->GetMethodID(env, builderClass, "build", "()Lokhttp3/Request;"));
    if ((*env)->ExceptionCheck(env)) return;
    jobject client = (*env)->NewObject(env, clientClass, (*env)->GetMethodID(env, clientClass, "<init>", "()V"));
    if (client == NULL) return;
    jobject call = (*env)->CallObjectMethod(env, client,
            (*env)->GetMethodID(env, clientClass, "newCall", "(Lokhttp3/Request;)Lokhttp3/Call;"), request);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallVoidMethod(env, call, (*env)->GetMethodID(env, callClass, "enqueue", "(Lokhttp3/Callback;)V"), callback);
}
