/*
 * Stand-in for libtsrsdk, the image-enhancement engine behind com.tencent.mps.tie.api (TSRSdk,
 * TSRPass, TIEPass) and the native logging of com.tencent.mps.tie.hide.LogUtils, which can't be
 * had here. It creates and destroys SDK handles and logs through LogUtils.nativeLogCallback once
 * startNativeLogging has run. As the licence server's stand-in it refuses every licence: offline
 * verification returns a refusal code and online authorisation reports one through
 * TSRSdk.onLicenseStatusCb; AVAILABLE is never given, so no pass ever initialises. A pass that is
 * not initialised hands its input texture back unchanged.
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
#define LICENSE_UNAVAILABLE 11
#define LICENSE_AVAILABLE 12

/* TSRPass.TSRInitStatusCode / TIEPass.TIEInitStatusCode codes */
#define PASS_INIT_SUCCESS 0
#define PASS_INIT_SDK_LICENSE_NOT_AVAILABLE 1

/* android.util.Log priorities, as LogUtils.nativeLogCallback takes them */
#define LOG_INFO 4
#define LOG_WARN 5
#define LOG_ERROR 6

#define AUTH_MODE_OFFLINE 0

#define LOG_TAG "TSRSdkNative"

struct tsr_sdk {
    int auth_mode;
    jlong app_id;
    jint auth_id;
};

struct tsr_pass {
    int algorithm;
    int width;
    int height;
    float ratio;
    int initialised;
};

/* Set by startNativeLogging; until then native log lines are dropped. */
static jclass g_log_class;
static jmethodID g_log_callback;

/* The process-wide licence verdict that passes check. Only a licence server could make it
 * AVAILABLE, and this stand-in never does. */
static int g_license_status = LICENSE_UNAVAILABLE;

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

JNIEXPORT jlong JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeCreateTsrSdk(JNIEnv *env, jclass clazz) {
    struct tsr_sdk *sdk = calloc(1, sizeof(struct tsr_sdk));
    log_line(env, LOG_INFO, "create sdk handle %p", (void *) sdk);
    return (jlong) (intptr_t) sdk;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeInitTsrSdk(JNIEnv *env, jclass clazz, jlong handle,
                                                     jint auth_mode, jlong app_id, jint auth_id,
                                                     jstring package_name, jlong device_id,
                                                     jstring platform, jstring open_cl_cache_dir) {
    struct tsr_sdk *sdk = (struct tsr_sdk *) (intptr_t) handle;
    sdk->auth_mode = auth_mode;
    sdk->app_id = app_id;
    sdk->auth_id = auth_id;
    g_license_status = LICENSE_UNAVAILABLE;
    log_line(env, LOG_INFO, "init authMode=%d appId=%lld authId=%d", (int) auth_mode,
             (long long) app_id, (int) auth_id);
    if (auth_mode == AUTH_MODE_OFFLINE) {
        // The licence file comes later through nativeVerifyLicence.
        return;
    }

    // Online authorisation: the licence server can't be had, and its stand-in grants no
    // authorisation to any app. The verdict is reported the way the server's answer would be.
    g_license_status = LICENSE_NO_AVAILABLE_AUTH;
    log_line(env, LOG_ERROR, "online auth refused for appId=%lld authId=%d: no available auth",
             (long long) app_id, (int) auth_id);
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "onLicenseStatusCb", "(JI)V");
    if (callback != NULL) {
        (*env)->CallStaticVoidMethod(env, clazz, callback, handle, (jint) g_license_status);
    }
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeVerifyLicence(JNIEnv *env, jclass clazz, jlong handle,
                                                        jbyteArray licence) {
    jsize length = licence == NULL ? 0 : (*env)->GetArrayLength(env, licence);
    // No signing key exists here, so no licence's signature can be matched.
    g_license_status = length == 0 ? LICENSE_ERROR_INVALID : LICENSE_SIGN_NOT_MATCHED;
    log_line(env, LOG_ERROR, "offline licence (%d bytes) refused, status=%d", (int) length,
             g_license_status);
    return g_license_status;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_api_TSRSdk_nativeDestroyTsrSdk(JNIEnv *env, jclass clazz, jlong handle) {
    log_line(env, LOG_INFO, "destroy sdk handle %p", (void *) (intptr_t) handle);
    free((struct tsr_sdk *) (intptr_t) handle);
    g_license_status = LICENSE_UNAVAILABLE;
}

static jlong create_pass(JNIEnv *env, jint algorithm) {
    struct tsr_pass *pass = calloc(1, sizeof(struct tsr_pass));
    pass->algorithm = algorithm;
    return (jlong) (intptr_t) pass;
}

static jint init_pass(JNIEnv *env, jlong handle, jint width, jint height, jfloat ratio) {
    struct tsr_pass *pass = (struct tsr_pass *) (intptr_t) handle;
    pass->width = width;
    pass->height = height;
    pass->ratio = ratio;
    if (g_license_status != LICENSE_AVAILABLE) {
        log_line(env, LOG_ERROR, "pass init refused: licence status %d", g_license_status);
        return PASS_INIT_SDK_LICENSE_NOT_AVAILABLE;
    }
    pass->initialised = 1;
    return PASS_INIT_SUCCESS;
}

static jint render_pass(JNIEnv *env, jlong handle, jint texture) {
    struct tsr_pass *pass = (struct tsr_pass *) (intptr_t) handle;
    if (!pass->initialised) {
        log_line(env, LOG_WARN, "render on a pass that is not initialised");
    }
    // The engine that would enhance the frame is not here: the input goes out as it came in.
    return texture;
}

static void destroy_pass(jlong handle) {
    free((struct tsr_pass *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeCreateTsrPass(JNIEnv *env, jclass clazz, jint algorithm) {
    return create_pass(env, algorithm);
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeInitTsrPass(JNIEnv *env, jclass clazz, jlong handle,
                                                       jint width, jint height, jfloat ratio) {
    return init_pass(env, handle, width, height, ratio);
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeRenderTsrPass(JNIEnv *env, jclass clazz, jlong handle,
                                                         jint texture) {
    return render_pass(env, handle, texture);
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_api_TSRPass_nativeDestroyTsrPass(JNIEnv *env, jclass clazz, jlong handle) {
    destroy_pass(handle);
}

JNIEXPORT jlong JNICALL
Java_com_tencent_mps_tie_api_TIEPass_nativeCreateTiePass(JNIEnv *env, jclass clazz, jint algorithm) {
    return create_pass(env, algorithm);
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TIEPass_nativeInitTiePass(JNIEnv *env, jclass clazz, jlong handle,
                                                       jint width, jint height) {
    return init_pass(env, handle, width, height, 1.0f);
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tie_api_TIEPass_nativeRenderTiePass(JNIEnv *env, jclass clazz, jlong handle,
                                                         jint texture) {
    return render_pass(env, handle, texture);
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tie_api_TIEPass_nativeDestroyTiePass(JNIEnv *env, jclass clazz, jlong handle) {
    destroy_pass(handle);
}
