/* Stand-in for the game's native (C++) side: each onNative* call of AppActivity is logged with its
 * arguments through android.util.Log, tag "GameNative". */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(JNIEnv *env, const char *format, ...) {
    va_list args;
    va_start(args, format);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);
    char *message = malloc(length + 1);
    va_start(args, format);
    vsnprintf(message, length + 1, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GameNative"),
                                (*env)->NewStringUTF(env, message));
    free(message);
}

/* Logs name(first) or, when count is 2, name(first, second) for string arguments; a null one as "null". */
static void say_strings(JNIEnv *env, const char *name, int count, jstring first, jstring second) {
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : "null";
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : "null";
    if (count == 2) say(env, "%s(%s, %s)", name, a, b); else say(env, "%s(%s)", name, a);
    if (first) (*env)->ReleaseStringUTFChars(env, first, a);
    if (second) (*env)->ReleaseStringUTFChars(env, second, b);
}

#define NATIVE(name, ...) \
    JNIEXPORT void JNICALL Java_io_talvelor_tongits_tara_pinoy_AppActivity_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)

NATIVE(onNativeSetEnvironment, jboolean isDevelopment) { say(env, "onNativeSetEnvironment(%s)", isDevelopment ? "true" : "false"); }
NATIVE(onNativeSetBundleID, jstring packageName) { say_strings(env, "onNativeSetBundleID", 1, packageName, NULL); }
NATIVE(onNativeSetDeviceID, jstring deviceId) { say_strings(env, "onNativeSetDeviceID", 1, deviceId, NULL); }
NATIVE(onNativeSetUserIdFromJwt, jlong userId) { say(env, "onNativeSetUserIdFromJwt(%lld)", (long long) userId); }
NATIVE(onNativeSetAppConfig, jstring jsonConfig) { say_strings(env, "onNativeSetAppConfig", 1, jsonConfig, NULL); }
NATIVE(onNativeLoginFacebook, jstring accessToken, jstring userId) { say_strings(env, "onNativeLoginFacebook", 2, accessToken, userId); }
NATIVE(onNativeLoginFailed, jint errorCode) { say(env, "onNativeLoginFailed(%d)", (int) errorCode); }
NATIVE(onNativeSetAppVersion, jstring versionName) { say_strings(env, "onNativeSetAppVersion", 1, versionName, NULL); }
NATIVE(onNativeDoLoadRemoteConfiguration) { say(env, "onNativeDoLoadRemoteConfiguration()"); }
NATIVE(onNativeClaimVideoAds, jstring rewardType) { say_strings(env, "onNativeClaimVideoAds", 1, rewardType, NULL); }
NATIVE(onNativeShowVideoAdsButton) { say(env, "onNativeShowVideoAdsButton()"); }
