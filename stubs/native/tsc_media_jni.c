/*
 * Stand-in for libtsc_media_jni, the JNI side of the transcoding SDK (com.tencent.mps.tsc_media
 * .TscTranscode), together with the SDK's engine, which can't be had here. Only the natives that
 * the app's calls reach are served. The handle keeps the configuration it is given; a run opens its input,
 * reports its start to TscTranscode.onProgress and then asks the licence check, which stands in
 * for the SDK's licence server and always refuses: no run ever gets to transcoding.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

#include <string.h>

#define TSC_ERR_OPEN_INPUT (-2)
#define TSC_ERR_LICENCE (-5)

JNIEXPORT jstring JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeGetVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "1.0.0-stand-in");
}

/* Only called with the codes nativeTranscodePath returns. */
JNIEXPORT jstring JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeGetErrMsg(JNIEnv *env, jclass clazz, jint errcode) {
    return (*env)->NewStringUTF(env, errcode == TSC_ERR_LICENCE
            ? "SDK licence verification failed: no valid licence for this app id and auth id, transcoding refused"
            : "Cannot open the input video");
}

/* The configuration a run would encode with. */
struct tsc_handle {
    jint width, height, codec, bitrate, fps, keyframe_interval;
    jboolean enable_pframe;
    char *encoder_json;
};

JNIEXPORT jlong JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeCreate(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) calloc(1, sizeof(struct tsc_handle));
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeRelease(JNIEnv *env, jclass clazz, jlong handle) {
    struct tsc_handle *h = (struct tsc_handle *) (intptr_t) handle;
    free(h->encoder_json);
    free(h);
}

/* A run ends at the licence check, so there is never one to cancel. */
JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeCancel(JNIEnv *env, jclass clazz, jlong handle) {
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeConfigVideo(JNIEnv *env, jclass clazz, jlong handle,
        jint width, jint height, jint codec, jint bitrate, jint fps, jint keyframe_interval,
        jboolean enable_pframe) {
    struct tsc_handle *h = (struct tsc_handle *) (intptr_t) handle;
    h->width = width;
    h->height = height;
    h->codec = codec;
    h->bitrate = bitrate;
    h->fps = fps;
    h->keyframe_interval = keyframe_interval;
    h->enable_pframe = enable_pframe;
}

JNIEXPORT void JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeConfigVideoEnc(JNIEnv *env, jclass clazz, jlong handle,
        jstring json) {
    struct tsc_handle *h = (struct tsc_handle *) (intptr_t) handle;
    const char *text = (*env)->GetStringUTFChars(env, json, NULL);
    free(h->encoder_json);
    h->encoder_json = strdup(text);
    (*env)->ReleaseStringUTFChars(env, json, text);
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_tsc_1media_TscTranscode_nativeTranscodePath(JNIEnv *env, jobject thiz, jlong handle,
        jstring input_path, jstring output_path, jstring cert, jlong app_id, jlong auth_id,
        jboolean dec, jboolean enc) {
    const char *in = (*env)->GetStringUTFChars(env, input_path, NULL);
    int fd = open(in, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, input_path, in);
    if (fd < 0) {
        return TSC_ERR_OPEN_INPUT;
    }
    close(fd);
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, clazz, "onProgress", "(F)V"), 0.0f);
    // The licence server can't be reached: every app id, auth id and cert is refused.
    return TSC_ERR_LICENCE;
}
