/*
 * Stand-in for the audio enhancement SDK's native library (libmpasdk_jni), which can't be had.
 * It serves the natives that com.tencent.mps.mpa_client.MpaAudioEnhancementHelper declares and
 * really processes 16-bit PCM frame by frame: gain control (AGC, LOUD_NORM), noise suppression
 * (ANS, AI_DENOISE, ENHANCEMENT); AEC passes the signal through, since its callers give it no
 * far-end signal.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define VERSION "mpasdk_jni-standin-1.0.0"
#define ENCODING_PCM_16BIT 2 /* android.media.AudioFormat.ENCODING_PCM_16BIT */

enum { AEC, AGC, ANS, AI_DENOISE, LOUD_NORM, ENHANCEMENT };
static const char *MODES[] = { "AEC", "AGC", "ANS", "AI_DENOISE", "LOUD_NORM", "ENHANCEMENT" };

static int gMode;
static double gGain, gNoise;

/* One frame of interleaved samples: the gain ramps from the last frame's to the new one. */
static void applyGain(short *s, int n, double to) {
    for (int i = 0; i < n; i++) {
        double v = s[i] * (gGain + (to - gGain) * (i + 1) / n);
        s[i] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    gGain = to;
}

static double rms(const short *s, int n) {
    double sum = 0;
    for (int i = 0; i < n; i++) sum += (double) s[i] * s[i];
    return sqrt(sum / n) + 1e-9;
}

/* Levels the frame towards a target RMS; the gain moves at most by `step` per frame. */
static void gainControl(short *s, int n, double target, double step) {
    double want = target / rms(s, n);
    want = want > 10 ? 10 : want < 0.1 ? 0.1 : want;
    double to = want > gGain * step ? gGain * step : want < gGain / step ? gGain / step : want;
    applyGain(s, n, to);
}

/* Frame-level power subtraction against a tracked noise floor, never below `floor`. */
static void suppressNoise(short *s, int n, double floor) {
    double r = rms(s, n);
    gNoise = gNoise <= 0 || r < gNoise ? r : gNoise * 1.02;
    double g = 1 - (gNoise * gNoise * 2) / (r * r);
    applyGain(s, n, g < floor ? floor : g);
}

static void processFrame(short *s, int n) {
    switch (gMode) {
        case AGC: gainControl(s, n, 6000, 1.2); break;
        case LOUD_NORM: gainControl(s, n, 2300, 1.05); break;
        case ANS: suppressNoise(s, n, 0.15); break;
        case AI_DENOISE: suppressNoise(s, n, 0.03); break;
        case ENHANCEMENT: suppressNoise(s, n, 0.3); break;
        default: break; /* AEC: no far-end signal, passed through */
    }
}

JNIEXPORT jstring JNICALL
Java_com_tencent_mps_mpa_1client_MpaAudioEnhancementHelper_nativeMpaInit(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_mpa_1client_MpaAudioEnhancementHelper_nativeMpaConfig(JNIEnv *env, jclass clazz,
        jint sampleRate, jint channelNum, jint encoding, jint frameSampleNum, jstring modelRootPath,
        jstring mode) {
    static const int rates[] = { 8000, 16000, 22050, 32000, 44100, 48000 };
    int rateOk = 0, m = 0;
    for (int i = 0; i < 6; i++) rateOk |= rates[i] == sampleRate;
    if (!rateOk) return -1001;
    if (channelNum != 1 && channelNum != 2) return -1002;
    if (encoding != ENCODING_PCM_16BIT) return -1003;
    if (frameSampleNum <= 0) return -1004;
    const char *name = (*env)->GetStringUTFChars(env, mode, NULL);
    for (int i = 0; i < 6; i++) if (strcmp(name, MODES[i]) == 0) m = i;
    (*env)->ReleaseStringUTFChars(env, mode, name);
    if (m == AI_DENOISE) {
        FILE *f = NULL;
        if (modelRootPath != NULL) {
            const char *path = (*env)->GetStringUTFChars(env, modelRootPath, NULL);
            f = fopen(path, "rb");
            (*env)->ReleaseStringUTFChars(env, modelRootPath, path);
        }
        if (f == NULL) return -1006;
        fclose(f);
    }
    gMode = m;
    gGain = 1;
    gNoise = 0;
    return 0;
}

/* Each call gets one whole frame: the caller reads frameSampleNum samples of every channel at a
 * time. Nothing is held back, so the flush has nothing to give. */
JNIEXPORT jbyteArray JNICALL
Java_com_tencent_mps_mpa_1client_MpaAudioEnhancementHelper_nativeMpaProcess(JNIEnv *env, jclass clazz,
        jbyteArray pcmData) {
    int len = (*env)->GetArrayLength(env, pcmData);
    jbyte *data = (*env)->GetByteArrayElements(env, pcmData, NULL);
    processFrame((short *) data, len / 2);
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, data);
    (*env)->ReleaseByteArrayElements(env, pcmData, data, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_tencent_mps_mpa_1client_MpaAudioEnhancementHelper_nativeMpaFlush(JNIEnv *env, jclass clazz) {
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_tencent_mps_mpa_1client_MpaAudioEnhancementHelper_nativeMpaClose(JNIEnv *env, jclass clazz) {
    return 0;
}
