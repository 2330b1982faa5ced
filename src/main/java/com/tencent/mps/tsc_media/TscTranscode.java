/*
 * Wraps a native transcoding engine reached through a handle. create() must run first to obtain
 * the handle; the config methods and SetVideoEncParams quietly do nothing until then. setCert,
 * setAuth and setHardwareAccelerated only store values, which each transcode call passes to the
 * native side. Transcodes run under mlock and retry in software when a hardware-assisted run
 * fails. release() cancels any work and frees the handle, after which create() is needed again.
 */
package com.tencent.mps.tsc_media;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class TscTranscode {
    private static final String TAG = "TscTranscode";
    /**
     * Becomes true only when both native libraries load in the static initializer; while false,
     * getSdkVersion returns an empty string and create throws.
     */
    private static boolean gLibLoaded = false;

    /**
     * Held across each transcode and around the native free in release, so the handle cannot be
     * freed while a transcode is using it.
     */
    private final ReentrantLock mlock = new ReentrantLock();
    /**
     * A value of 0 means the handle was never created or has already been released.
     */
    private long mNative = 0;
    private ProgressCallback mProgressCb;
    private String mCert;
    private long mAppId = 0;
    private long mAuthId = 0;
    /**
     * Both hardware flags start true; a failed run with either one on is retried with both off.
     */
    private boolean mEnableHardwareDec = true;
    private boolean mEnableHardwareEnc = true;

    public static final int CODEC_H264 = 1;
    public static final int CODEC_H265 = 2;

    static {
        // Catching Throwable lets the class still load when a library is missing; gLibLoaded then
        // stays false.
        try {
            System.loadLibrary("tsc_media");
            System.loadLibrary("tsc_media_jni");
            gLibLoaded = true;
        } catch (Throwable e) {
            Log.e(TAG, "load library failed", e);
        }
    }

    public static String getSdkVersion() {
        if (!gLibLoaded) {
            return "";
        }
        return nativeGetVersion();
    }

    public TscTranscode() {
    }

    public void create() {
        if (!gLibLoaded) {
            throw new RuntimeException("Missing native lib");
        }
        mNative = nativeCreate();
    }

    /**
     * Returns at once on a second call, since mNative is already 0.
     */
    public synchronized void release() {
        if (mNative == 0) {
            return;
        }
        // Cancel is sent before taking mlock because a transcode in progress holds that lock until
        // it returns; the handle is freed and zeroed only under the lock.
        nativeCancel(mNative);
        mlock.lock();
        try {
            nativeRelease(mNative);
            mNative = 0;
        } finally {
            mlock.unlock();
        }
    }

    public void setCert(final String json) {
        mCert = json;
    }

    public void setAuth(long appId, long authId) {
        mAppId = appId;
        mAuthId = authId;
    }

    public void setHardwareAccelerated(boolean dec, boolean enc) {
        mEnableHardwareDec = dec;
        mEnableHardwareEnc = enc;
    }

    public void SetVideoEncParams(final String json) {
        // A null json is ignored rather than passed on; otherwise the string reaches the native
        // engine unchanged.
        if (mNative == 0 || json == null) {
            return;
        }
        nativeConfigVideoEnc(mNative, json);
    }

    public void setProgressCb(ProgressCallback cb) {
        mProgressCb = cb;
    }

    public void configVideo(int width, int height, int bitrate, int fps, int keyframe_interval) {
        if (mNative == 0) {
            return;
        }
        // configVideo always passes codec -1 with P-frames off; configVideo2 lets the caller
        // choose both, for example CODEC_H265 with enablePFrame true.
        boolean enablePFrame = false;
        nativeConfigVideo(mNative, width, height, -1, bitrate, fps, keyframe_interval, enablePFrame);
    }

    public void configVideo2(int width, int height, int codec, int bitrate, int fps,
                             int keyframe_interval, boolean enablePFrame) {
        if (mNative == 0) {
            return;
        }
        nativeConfigVideo(mNative, width, height, codec, bitrate, fps, keyframe_interval, enablePFrame);
    }

    public void configAudio(int sampleRate, int channels) {
        if (mNative == 0) {
            return;
        }
        nativeConfigAudio(mNative, sampleRate, channels);
    }

    public void transcode(ParcelFileDescriptor inputFd, String outputPath) {
        if (outputPath == null) {
            throw new IllegalArgumentException("outputPath is null");
        }
        // mlock serializes transcodes on this handle and keeps release() from freeing the handle
        // mid-run, so the handle is checked while it is held.
        mlock.lock();
        try {
            if (mNative == 0) {
                throw new IllegalStateException("Missing create()?");
            }
            // getFd does not transfer ownership, so inputFd must stay open through both attempts;
            // a null inputFd throws NullPointerException here.
            int fd = inputFd.getFd();
            int ret = nativeTranscode(
                    mNative,
                    fd,
                    outputPath,
                    mCert,
                    mAppId,
                    mAuthId,
                    mEnableHardwareDec,
                    mEnableHardwareEnc);
            // For example, with dec true, enc false and a first result of -3, a second run is made
            // with both flags false; if both flags were already false, no retry happens.
            if (ret < 0 && (mEnableHardwareDec || mEnableHardwareEnc)) {
                ret = nativeTranscode(
                        mNative,
                        fd,
                        outputPath,
                        mCert,
                        mAppId,
                        mAuthId,
                        false/*enableHardwareDec*/,
                        false/*enableHardwareEnc*/);
            }
            // Only the last attempt's code counts: a negative value becomes an exception carrying
            // its native error message, and zero or positive means success.
            if (ret < 0) {
                throw new RuntimeException(nativeGetErrMsg(ret));
            }
        } finally {
            mlock.unlock();
        }
    }

    public void transcode(String inputPath, String outputPath) {
        if (inputPath == null || outputPath == null) {
            throw new IllegalArgumentException("inputPath/outputPath is null");
        }
        // Same locking, create check and software fallback as the descriptor variant, but the
        // input is passed as a path.
        mlock.lock();
        try {
            if (mNative == 0) {
                throw new IllegalStateException("Missing create()?");
            }
            int ret = nativeTranscodePath(
                    mNative,
                    inputPath,
                    outputPath,
                    mCert,
                    mAppId,
                    mAuthId,
                    mEnableHardwareDec,
                    mEnableHardwareEnc);
            if (ret < 0 && (mEnableHardwareDec || mEnableHardwareEnc)) {
                ret = nativeTranscodePath(
                        mNative,
                        inputPath,
                        outputPath,
                        mCert,
                        mAppId,
                        mAuthId,
                        false/*enableHardwareDec*/,
                        false/*enableHardwareEnc*/);
            }
            if (ret < 0) {
                throw new RuntimeException(nativeGetErrMsg(ret));
            }
        } finally {
            mlock.unlock();
        }
    }

    private void onProgress(float progress) {
        Log.i(TAG, "progress " + progress);
        // Reading the callback once into a local keeps a concurrent setProgressCb(null) from
        // causing a NullPointerException; every value is logged at info level even when no
        // callback is set.
        ProgressCallback cb = mProgressCb;
        if (cb != null) {
            cb.onProgress(progress);
        }
    }

    /**
     * Native methods
     */
    private static native String nativeGetVersion();

    private static native String nativeGetErrMsg(int errcode);

    private static native long nativeCreate();

    private static native void nativeRelease(long handle);

    private native int nativeTranscodePath(
            long handle,
            final String inputPath,
            final String outputPath,
            final String cert,
            long appId,
            long authId,
            boolean dec,
            boolean enc);

    private native int nativeTranscode(
            long handle,
            int inputFd,
            final String outputPath,
            final String cert,
            long appId,
            long authId,
            boolean dec,
            boolean enc);

    private static native void nativeCancel(long handle);

    private static native void nativeConfigVideo(
            long handle,
            int width,
            int height,
            int codec,
            int bitrate,
            int fps,
            int keyframe_interval,
            boolean enablePFrame);

    private static native void nativeConfigVideoEnc(
            long handle,
            String json);

    private static native void nativeConfigAudio(
            long handle,
            int sampleRate,
            int channels);

    public interface ProgressCallback {
        void onProgress(float progress);
    }
}
