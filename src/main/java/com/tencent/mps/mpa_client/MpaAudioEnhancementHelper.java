/*
 * Wraps a native audio-processing library behind instance methods. A static initializer tries once
 * to load the library and records the outcome in a shared flag. Each public method checks that
 * flag and then calls a static native method, or logs and returns a failure value (null, -1 or
 * -100) when loading failed. The natives take no handle, so every instance of this class drives
 * the same native state.
 */
package com.tencent.mps.mpa_client;

import android.util.Log;

public class MpaAudioEnhancementHelper {

    private static final String TAG = "MpaAudioEnhancement";
    /**
     * Set only by the static initializer. While false, every wrapper method returns its failure
     * value without touching native code.
     */
    private static boolean gLibLoaded = false;

    /**
     * Audio processing modes passed to the native configuration.
     */
    public enum AudioMode {
        AEC, AGC, ANS,

        AI_DENOISE, LOUD_NORM, ENHANCEMENT
    }

    static {
        try {
            System.loadLibrary("mpasdk_jni");
            gLibLoaded = true;
        } catch (Throwable e) {
            Log.e(TAG, "load library failed", e);
        }
    }

    public void mpaDebug(String key, String value) {
        if (!gLibLoaded) {
            Log.e(TAG, "mpa lib load failed");
            return;
        }
        nativeMpaDebug(key, value);
    }

    public String mpaInit() {
        if (!gLibLoaded) {
            Log.e(TAG, "mpa lib load failed");
            return null;
        }
        return nativeMpaInit();
    }

    public int mpaConfig(int sampleRate, int channelNum, int encoding, int frameSampleNum, String modelRootPath,
            AudioMode mode) {
        Log.d(TAG, "mpaConfig() " + mode + " simpleRate: " + sampleRate + " channelNum: " + channelNum + " encoding: "
                + encoding + " frameSampleNum: " + frameSampleNum + " modelPath: "
                + modelRootPath + " mode: " + mode);

        if (!gLibLoaded) {
            Log.e(TAG, "mpa lib load failed");
            return -1;
        }
        // AudioMode does not override toString, so the native side gets the constant's name, e.g.
        // "AI_DENOISE". A null mode prints as "null" in the log above but throws
        // NullPointerException here.
        return nativeMpaConfig(sampleRate, channelNum, encoding, frameSampleNum, modelRootPath, mode.toString());
    }

    public byte[] audioProcess(byte[] pcmData) {
        if (!gLibLoaded) {
            Log.e(TAG, "mpa lib load failed");
            return null;
        }
        return nativeMpaProcess(pcmData);
    }

    public int release() {
        if (!gLibLoaded) {
            Log.e(TAG, "mpa lib load failed");
            // The not-loaded result here is -100, unlike the -1 that mpaConfig returns for the
            // same case.
            return -100;
        }
        return nativeMpaClose();
    }


    public byte[] audioFlush() {
        if (!gLibLoaded) {
            Log.e(TAG, "mpa lib load failed");
            return null;
        }
        return nativeMpaFlush();
    }

    private static native void nativeMpaDebug(String key, String value);

    private static native String nativeMpaInit();

    /**
     * Unlike the other natives, nativeMpaClose and nativeMpaFlush are public, so calling them
     * directly skips the gLibLoaded guard.
     */
    public static native int nativeMpaClose();

    public static native byte[] nativeMpaFlush();

    private static native byte[] nativeMpaProcess(byte[] pcmData);

    private static native int nativeMpaConfig(int sampleRate, int channelNum, int encoding, int frameSampleNum,
            String modelRootPath, String mode);
}
