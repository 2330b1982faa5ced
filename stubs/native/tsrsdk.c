/*
 * Stand-in for libtsrsdk, the image-enhancement engine behind com.tencent.mps.tie.api (TSRSdk,
 * TSRPass, TIEPass) and the native logging of com.tencent.mps.tie.hide.LogUtils, which can't be
 * had here. It creates and destroys SDK handles and logs through LogUtils.nativeLogCallback once
 * startNativeLogging has run. As the licence server's stand-in it refuses every licence: offline
 * verification returns a refusal code and online authorisation reports one through
 * TSRSdk.onLicenseStatusCb; AVAILABLE is never given, so no pass is ever made. Should one be made,
 * it refuses to initialise and hands its input texture back unchanged.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

/* TSRSdk.TSRSdkLicenseStatus codes */
#define LICENSE_ERROR_INVALID 4
#define LICENSE_NO_AVAILABLE_AUTH 6
#define LICENSE_SIGN_NOT_MATCHED 9

/* TSRPass.TSRInitStatusCode / TIEPass.TIEInitStatusCode: SDK_LICENSE_STATUS_NOT_AVAILABLE */
#define PASS_INIT_SDK_LICENSE_NOT_AVAILABLE 1

/* android.util.Log priorities, as LogUtils.nativeLogCallback takes them */
#define LOG_INFO 4
#define LOG_ERROR 6

#define AUTH_MODE_OFFLINE 0

#define LOG_TAG "TSRSdkNative"

/* Set by startNativeLogging; until then native log lines are dropped. */
static jclass g_log_class;
static jmethodID g_log_callback;

static void log_line(JNIEnv *env, int level, const char *fmt, ...) {
    if (g_log_class == NULL || (*env)->ExceptionCheck(env)) {
        return;
    }
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof(buf), fmt, ap);
    va_end(ap);
    jstring tag = (*env)->NewStringUTF(env, LOG_TAG);
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticVoidMethod(env, g_log_class, g_log_callback, (jint) level, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_hide_LogUtils_startNativeLogging(JNIEnv *env, jclass clazz) {
    if (g_log_class == NULL) {
        g_log_class = (jclass) (*env)->NewGlobalRef(env, clazz);
        g_log_callback = (*env)->GetStaticMethodID(env, clazz, "nativeLogCallback",
                                                   "(ILjava/lang/String;Ljava/lang/String;)V");
    }
}

/* The stand-in keeps no state on the handle: it only has to be non-zero until destroyed. */
JNIEXPORT jlong JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeCreateTsrSdk(JNIEnv *env, jclass clazz) {
    void *sdk = malloc(1);
    log_line(env, LOG_INFO, "create sdk handle %p", sdk);
    return (jlong) (intptr_t) sdk;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeInitTsrSdk(JNIEnv *env, jclass clazz, jlong handle,
                                                     jint auth_mode, jlong app_id, jint auth_id,
                                                     jstring package_name, jlong device_id,
                                                     jstring platform, jstring open_cl_cache_dir) {
    log_line(env, LOG_INFO, "init authMode=%d appId=%lld authId=%d", (int) auth_mode,
             (long long) app_id, (int) auth_id);
    if (auth_mode == AUTH_MODE_OFFLINE) {
        // The licence file comes later through nativeVerifyLicence.
        return;
    }

    // Online authorisation: the licence server can't be had, and its stand-in grants no
    // authorisation to any app. The verdict is reported the way the server's answer would be.
    log_line(env, LOG_ERROR, "online auth refused for appId=%lld authId=%d: no available auth",
             (long long) app_id, (int) auth_id);
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "onLicenseStatusCb", "(JI)V");
    (*env)->CallStaticVoidMethod(env, clazz, callback, handle, (jint) LICENSE_NO_AVAILABLE_AUTH);
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeVerifyLicence(JNIEnv *env, jclass clazz, jlong handle,
                                                        jbyteArray licence) {
    jsize length = licence == NULL ? 0 : (*env)->GetArrayLength(env, licence);
    // No signing key exists here, so no licence's signature can be matched.
    jint status = length == 0 ? LICENSE_ERROR_INVALID : LICENSE_SIGN_NOT_MATCHED;
    log_line(env, LOG_ERROR, "offline licence (%d bytes) refused, status=%d", (int) length, status);
    return status;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeDestroyTsrSdk(JNIEnv *env, jclass clazz, jlong handle) {
    log_line(env, LOG_INFO, "destroy sdk handle %p", (void *) (intptr_t) handle);
    free((void *) (intptr_t) handle);
}

/* TSRPass; TIEPass's natives below are the same functions. A pass keeps no state. */
JNIEXPORT jlong JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeCreateTsrPass(JNIEnv *env, jclass clazz, jint algorithm) {
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeInitTsrPass(JNIEnv *env, jclass clazz, jlong handle,
                                                       jint width, jint height, jfloat ratio) {
    log_line(env, LOG_ERROR, "pass init refused: no licence is available");
    return PASS_INIT_SDK_LICENSE_NOT_AVAILABLE;
}

/* The engine that would enhance the frame is not here: the input goes out as it came in. */
JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeRenderTsrPass(JNIEnv *env, jclass clazz, jlong handle,
                                                         jint texture) {
    return texture;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeDestroyTsrPass(JNIEnv *env, jclass clazz, jlong handle) {
}

JNIEXPORT jlong JNICALL Java_com_tencent_mps_tie_api_TIEPass_nativeCreateTiePass(JNIEnv *, jclass, jint)
        __attribute__((alias("Java_com_tencent_mps_tie_api_TSRPass_nativeCreateTsrPass")));

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TIEPass_nativeInitTiePass(JNIEnv *env, jclass clazz, jlong handle,
                                                       jint width, jint height) {
    return Java_com_tencent_mps_tie_api_TSRPass_nativeInitTsrPass(env, clazz, handle, width, height, 1.0f);
}

JNIEXPORT jint JNICALL Java_com_tencent_mps_tie_api_TIEPass_nativeRenderTiePass(JNIEnv *, jclass, jlong, jint)
        __attribute__((alias("Java_com_tencent_mps_tie_api_TSRPass_nativeRenderTsrPass")));

JNIEXPORT void JNICALL Java_com_tencent_mps_tie_api_TIEPass_nativeDestroyTiePass(JNIEnv *, jclass, jlong)
        __attribute__((alias("Java_com_tencent_mps_tie_api_TSRPass_nativeDestroyTsrPass")));
