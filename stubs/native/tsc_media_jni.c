/*
 * Stand-in for libtsc_media_jni, the JNI side of the transcoding SDK (com.tencent.mps.tsc_media
 * .TscTranscode), together with the SDK's engine, which can't be had here. The engine keeps the
 * configuration a caller gives on its handle, reports progress when a run starts, and then asks
 * the licence check, which stands in for the SDK's licence server and always refuses: no run ever
 * gets to transcoding. Progress goes back to TscTranscode.onProgress.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define TSC_OK 0
#define TSC_ERR_INVALID_HANDLE (-1)
#define TSC_ERR_OPEN_INPUT (-2)
#define TSC_ERR_OUTPUT_PATH (-3)
#define TSC_ERR_CANCELLED (-4)
#define TSC_ERR_LICENCE (-5)

struct tsc_engine {
    int width;
    int height;
    int codec;
    int bitrate;
    int fps;
    int keyframe_interval;
    int enable_pframe;
    char *enc_params;
    int sample_rate;
    int channels;
    volatile int cancelled;
};

struct progress_target {
    JNIEnv *env;
    jobject thiz;
    jmethodID on_progress;
};

#define ENGINE(handle) ((struct tsc_engine *) (intptr_t) (handle))

static const char *err_msg(int code) {
    switch (code) {
        case TSC_OK:
            return "OK";
        case TSC_ERR_INVALID_HANDLE:
            return "Invalid transcoder handle";
        case TSC_ERR_OPEN_INPUT:
            return "Cannot open the input video";
        case TSC_ERR_OUTPUT_PATH:
            return "Invalid output path";
        case TSC_ERR_CANCELLED:
            return "Transcoding was cancelled";
        case TSC_ERR_LICENCE:
            return "SDK licence verification failed: no valid licence for this app id and auth id, transcoding refused";
        default:
            return "Unknown error";
    }
}

/* The licence server can't be reached: every app id, auth id and cert is refused. */
static int check_licence(const char *cert, jlong app_id, jlong auth_id) {
    (void) cert;
    (void) app_id;
    (void) auth_id;
    return TSC_ERR_LICENCE;
}

static void report_progress(struct progress_target *t, float progress) {
    if (t->on_progress != NULL && !(*t->env)->ExceptionCheck(t->env)) {
        (*t->env)->CallVoidMethod(t->env, t->thiz, t->on_progress, (jfloat) progress);
    }
}

/* One run on an open input: its start is reported, then the licence check ends it. */
static int transcode_fd(struct tsc_engine *e, int input_fd, const char *output_path, const char *cert,
                        jlong app_id, jlong auth_id, struct progress_target *t) {
    struct stat st;
    if (e == NULL) {
        return TSC_ERR_INVALID_HANDLE;
    }
    if (input_fd < 0 || fstat(input_fd, &st) != 0 || !S_ISREG(st.st_mode)) {
        return TSC_ERR_OPEN_INPUT;
    }
    if (output_path == NULL || output_path[0] == '\0') {
        return TSC_ERR_OUTPUT_PATH;
    }
    if (e->cancelled) {
        return TSC_ERR_CANCELLED;
    }
    report_progress(t, 0.0f);
    return check_licence(cert, app_id, auth_id);
}

static void init_target(JNIEnv *env, jobject thiz, struct progress_target *t) {
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    t->env = env;
    t->thiz = thiz;
    t->on_progress = (*env)->GetMethodID(env, clazz, "onProgress", "(F)V");
    (*env)->DeleteLocalRef(env, clazz);
}

static const char *get_chars(JNIEnv *env, jstring s) {
    return s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release_chars(JNIEnv *env, jstring s, const char *chars) {
    if (s != NULL && chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

JNIEXPORT jstring JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeGetVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "1.0.0-stand-in");
}

JNIEXPORT jstring JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeGetErrMsg(JNIEnv *env, jclass clazz, jint errcode) {
    return (*env)->NewStringUTF(env, err_msg(errcode));
}

JNIEXPORT jlong JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeCreate(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct tsc_engine));
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeRelease(JNIEnv *env, jclass clazz, jlong handle) {
    struct tsc_engine *e = ENGINE(handle);
    if (e == NULL) {
        return;
    }
    free(e->enc_params);
    free(e);
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeCancel(JNIEnv *env, jclass clazz, jlong handle) {
    if (ENGINE(handle) != NULL) {
        ENGINE(handle)->cancelled = 1;
    }
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeTranscodePath(JNIEnv *env, jobject thiz, jlong handle,
        jstring input_path, jstring output_path, jstring cert, jlong app_id, jlong auth_id,
        jboolean dec, jboolean enc) {
    struct progress_target target;
    const char *in;
    const char *out;
    const char *c;
    int fd;
    int ret;
    if (ENGINE(handle) == NULL) {
        return TSC_ERR_INVALID_HANDLE;
    }
    in = get_chars(env, input_path);
    fd = in != NULL ? open(in, O_RDONLY) : -1;
    release_chars(env, input_path, in);
    if (fd < 0) {
        return TSC_ERR_OPEN_INPUT;
    }
    out = get_chars(env, output_path);
    c = get_chars(env, cert);
    init_target(env, thiz, &target);
    ret = transcode_fd(ENGINE(handle), fd, out, c, app_id, auth_id, &target);
    release_chars(env, output_path, out);
    release_chars(env, cert, c);
    close(fd);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeTranscode(JNIEnv *env, jobject thiz, jlong handle,
        jint input_fd, jstring output_path, jstring cert, jlong app_id, jlong auth_id,
        jboolean dec, jboolean enc) {
    struct progress_target target;
    const char *out = get_chars(env, output_path);
    const char *c = get_chars(env, cert);
    int ret;
    init_target(env, thiz, &target);
    ret = transcode_fd(ENGINE(handle), input_fd, out, c, app_id, auth_id, &target);
    release_chars(env, output_path, out);
    release_chars(env, cert, c);
    return ret;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeConfigVideo(JNIEnv *env, jclass clazz, jlong handle,
        jint width, jint height, jint codec, jint bitrate, jint fps, jint keyframe_interval,
        jboolean enable_pframe) {
    struct tsc_engine *e = ENGINE(handle);
    if (e == NULL) {
        return;
    }
    e->width = width;
    e->height = height;
    e->codec = codec;
    e->bitrate = bitrate;
    e->fps = fps;
    e->keyframe_interval = keyframe_interval;
    e->enable_pframe = enable_pframe;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeConfigVideoEnc(JNIEnv *env, jclass clazz, jlong handle,
        jstring json) {
    struct tsc_engine *e = ENGINE(handle);
    const char *j;
    if (e == NULL || json == NULL) {
        return;
    }
    j = get_chars(env, json);
    free(e->enc_params);
    e->enc_params = j != NULL ? strdup(j) : NULL;
    release_chars(env, json, j);
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeConfigAudio(JNIEnv *env, jclass clazz, jlong handle,
        jint sample_rate, jint channels) {
    struct tsc_engine *e = ENGINE(handle);
    if (e == NULL) {
        return;
    }
    e->sample_rate = sample_rate;
    e->channels = channels;
}
