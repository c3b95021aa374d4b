/*
 * Stand-in for the closed native voice engine libvoip (libvoip_armv7-a-neon.so / libvoip_armv5te.so),
 * a device-level library that cannot be had here. It implements the JNI methods of
 * ru.pelraro.voip2.VoipImpl2 that the app calls, as a plain call-signalling state machine with no audio:
 * outgoing messages go to VoipImpl2.SendVoipMsg (JSON text, sent on by messages.sendVoipEvent),
 * incoming ones arrive through NativeReadVoipMsg, and call states are reported through
 * VoipImpl2.SessionEvent with the numbering of ru.pelraro.voip2.Types.SessionEvent.
 * Messages: {"type":"invite","from":"<account>"}, {"type":"accept"}, {"type":"decline"[,"subtype":...]},
 * {"type":"hangup"}.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux voip.c -o libvoip_armv5te.so
 * (the same object also under the name libvoip_armv7-a-neon.so, the one LibLoader2 asks for on NEON CPUs).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define N(ret, name) JNIEXPORT ret JNICALL Java_ru_pelraro_voip2_VoipImpl2_##name

enum { SE_CLOSED_BY_LOCAL_HANGUP, SE_CLOSED_BY_REMOTE_DECLINE, SE_CLOSED_BY_REMOTE_HANDLED_BY_ANOTHER_INSTANCE,
       SE_CLOSED_BY_REMOTE_ERROR, SE_CLOSED_BY_REMOTE_BUSY, SE_DISCONNECTED, SE_CONNECTED, SE_CIPHER_ENABLED,
       SE_REMOTE_CAM_OFF, SE_REMOTE_CAM_ON, SE_INCOMING_INVITE_AUDIO };
enum { IDLE, OUTGOING, INCOMING, CONNECTED };

static jobject self;
static int state = IDLE;
static char account[64];
static char peer[64];
static jboolean muted, loudspeaker;

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Value of "key" in a flat JSON object, quoted or not; empty when absent. */
static void json_value(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    size_t n = 0;
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    out[0] = 0;
    const char *p = strstr(json, pattern);
    if (p == NULL) return;
    p += strlen(pattern);
    while (*p == ' ' || *p == ':') p++;
    if (*p == '"') {
        p++;
        while (*p && *p != '"' && n + 1 < size) out[n++] = *p++;
    } else {
        while (*p && *p != ',' && *p != '}' && *p != ' ' && n + 1 < size) out[n++] = *p++;
    }
    out[n] = 0;
}

static void send_msg(JNIEnv *env, const char *text) {
    if (self == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "SendVoipMsg", "(Ljava/lang/String;I[BI)V");
    jsize len = (jsize) strlen(text);
    jbyteArray data = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) text);
    (*env)->CallVoidMethod(env, self, m, (*env)->NewStringUTF(env, peer), 0, data, len);
}

static void session_event(JNIEnv *env, const char *from, const char *to, int event) {
    if (self == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, "SessionEvent", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    (*env)->CallVoidMethod(env, self, m, (*env)->NewStringUTF(env, peer), (*env)->NewStringUTF(env, from),
                           (*env)->NewStringUTF(env, to), event);
}

N(void, NativeSetCrashDumpFolder)(JNIEnv *env, jclass c, jstring folder) { }

N(jboolean, NativeCreate)(JNIEnv *env, jclass c, jobject impl, jobject context, jstring version, jstring dataDir,
                          jstring amr, jstring gpulog) {
    self = (*env)->NewGlobalRef(env, impl);
    state = IDLE;
    return JNI_TRUE;
}

N(void, NativeDestroy)(JNIEnv *env, jclass c) {
    if (self != NULL) (*env)->DeleteGlobalRef(env, self);
    self = NULL;
    state = IDLE;
}

N(jboolean, NativeInit)(JNIEnv *env, jclass c) { return JNI_TRUE; }
N(void, NativeStartSignaling)(JNIEnv *env, jclass c) { }
N(void, NativeEnableMsgQueue)(JNIEnv *env, jclass c) { }
N(void, NativeDisableAutomaticSpeakerphoneModeChange)(JNIEnv *env, jclass c) { }
N(void, NativeDisableVideoShutdownOnLowBandwidth)(JNIEnv *env, jclass c) { }
N(void, NativeDisableIceConfigurationRequest)(JNIEnv *env, jclass c) { }
N(void, NativeEnableRtpDump)(JNIEnv *env, jclass c, jboolean enable) { }
N(void, NativeSetSystemSound)(JNIEnv *env, jclass c, jint event, jbyteArray sound, jint size, jlongArray ids, jint n) { }
N(void, NativeSetSystemSoundFile)(JNIEnv *env, jclass c, jint event, jstring uri, jlongArray ids, jint n) { }
N(void, NativeEnableOutgoingAudio)(JNIEnv *env, jclass c, jboolean enabled) { }
N(void, NativeEnableOutgoingVideo)(JNIEnv *env, jclass c, jboolean enabled) { }

N(void, NativeSetAccount)(JNIEnv *env, jclass c, jstring uri, jint type) {
    copy_string(env, uri, account, sizeof account);
}

N(void, NativeSetDeviceMute)(JNIEnv *env, jclass c, jint type, jboolean mute) { muted = mute; }
N(jboolean, NativeGetDeviceMute)(JNIEnv *env, jclass c, jint type) { return muted; }
N(void, NativeSetLoudspeakerMode)(JNIEnv *env, jclass c, jboolean enabled) { loudspeaker = enabled; }

N(void, NativeCallStart)(JNIEnv *env, jclass c, jstring callId) {
    char msg[160];
    if (state != IDLE) return;
    copy_string(env, callId, peer, sizeof peer);
    state = OUTGOING;
    snprintf(msg, sizeof msg, "{\"type\":\"invite\",\"from\":\"%s\"}", account);
    send_msg(env, msg);
}

N(void, NativeCallAccept)(JNIEnv *env, jclass c, jstring callId) {
    if (state != INCOMING) return;
    state = CONNECTED;
    send_msg(env, "{\"type\":\"accept\"}");
    session_event(env, peer, account, SE_CONNECTED);
}

N(void, NativeCallDecline)(JNIEnv *env, jclass c, jstring callId, jboolean userInitiative) {
    if (state == IDLE) return;
    send_msg(env, state == CONNECTED ? "{\"type\":\"hangup\"}" : "{\"type\":\"decline\"}");
    state = IDLE;
    session_event(env, account, peer, SE_CLOSED_BY_LOCAL_HANGUP);
}

N(void, NativeCallStop)(JNIEnv *env, jclass c) {
    if (state == IDLE) return;
    state = IDLE;
    session_event(env, account, peer, SE_CLOSED_BY_LOCAL_HANGUP);
}

N(void, NativeReadVoipMsg)(JNIEnv *env, jclass c, jint type, jbyteArray data, jint size, jstring body) {
    char text[1024], kind[32], from[64], subtype[64];
    if (data == NULL || size <= 0) return;
    if (size >= (jint) sizeof text) size = sizeof text - 1;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) text);
    text[size] = 0;
    json_value(text, "type", kind, sizeof kind);
    json_value(text, "subtype", subtype, sizeof subtype);
    if (strcmp(kind, "invite") == 0) {
        json_value(text, "from", from, sizeof from);
        if (state != IDLE) {
            char saved[64];
            snprintf(saved, sizeof saved, "%s", peer);
            snprintf(peer, sizeof peer, "%s", from);
            send_msg(env, "{\"type\":\"decline\",\"subtype\":\"busy\"}");
            snprintf(peer, sizeof peer, "%s", saved);
            return;
        }
        snprintf(peer, sizeof peer, "%s", from);
        state = INCOMING;
        session_event(env, peer, account, SE_INCOMING_INVITE_AUDIO);
    } else if (strcmp(kind, "accept") == 0 && state == OUTGOING) {
        state = CONNECTED;
        session_event(env, peer, account, SE_CONNECTED);
    } else if (strcmp(kind, "decline") == 0 && state != IDLE) {
        state = IDLE;
        session_event(env, peer, account,
                      strcmp(subtype, "busy") == 0 ? SE_CLOSED_BY_REMOTE_BUSY
                      : strcmp(subtype, "handled_by_another_instance") == 0 ? SE_CLOSED_BY_REMOTE_HANDLED_BY_ANOTHER_INSTANCE
                      : SE_CLOSED_BY_REMOTE_DECLINE);
    } else if (strcmp(kind, "hangup") == 0 && state != IDLE) {
        state = IDLE;
        session_event(env, peer, account, SE_DISCONNECTED);
    }
}
