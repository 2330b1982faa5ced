package com.tencent.mps.clientsdkdemo.opengl;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Encodes the 2D textures it is given into an MP4 file. Each frame is drawn into the input surface
 * of a MediaCodec encoder through an EGL window surface whose context shares the caller's, so the
 * caller's texture ids can be drawn; MediaMuxer writes the encoded track. Every call runs on the
 * caller's GL thread, with the caller's context current; encodeFrame makes it current again before
 * returning.
 */
public class MediaRecorder {
    private static final String TAG = MediaRecorder.class.getSimpleName();

    // EGL_RECORDABLE_ANDROID: the config can render into a MediaCodec input surface.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private static final int I_FRAME_INTERVAL_SECONDS = 1;

    // stop() waits at most this many 10 ms rounds for the encoder's end of stream.
    private static final int MAX_EOS_WAIT_ROUNDS = 100;
    private static final long EOS_WAIT_TIMEOUT_US = 10000;

    public interface OnRecordFinishListener {
        /**
         * @param result true when the file was finished with its video track, false when no
         *               frame reached it or finishing failed
         */
        void onRecordFinish(boolean result);
    }

    private final Context mContext;
    private final String mPath;
    private final int mWidth;
    private final int mHeight;
    private final float mFrameRate;
    private final int mBitrateMbps;
    private final String mCodec;
    private final EGLContext mSharedContext;

    private OnRecordFinishListener mListener;

    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private MediaMuxer mMuxer;
    private int mTrackIndex = -1;
    private boolean mMuxerStarted;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    private int mProgram;
    private final FloatBuffer mQuad = OffScreenRenderPass.createQuad();

    /**
     * The size is rounded down to even numbers, which YUV 4:2:0 encoders need; for example 1080x607
     * is encoded as 1080x606. The bitrate is in Mbit/s. The rotation is the source video's: the
     * frames arrive upright (the decoder's surface output has applied it), so it is only logged.
     * The codec is "H265" for HEVC, anything else gives H.264.
     */
    public MediaRecorder(Context context, String path, int width, int height, int rotation, float frameRate,
                         int bitrateMbps, String codec, EGLContext sharedContext) {
        mContext = context;
        mPath = path;
        mWidth = width & ~1;
        mHeight = height & ~1;
        mFrameRate = frameRate;
        mBitrateMbps = bitrateMbps;
        mCodec = codec;
        mSharedContext = sharedContext;
        Log.i(TAG, "MediaRecorder path = " + path + ", " + mWidth + "x" + mHeight + ", rotation = " + rotation
                + ", fps = " + frameRate + ", bitrate = " + bitrateMbps + "Mbps, codec = " + codec);
    }

    public void setOnRecordFinishListener(OnRecordFinishListener listener) {
        mListener = listener;
    }

    /**
     * Creates and starts the encoder, the muxer and the EGL window surface. The caller's context
     * must be current.
     */
    public void start() throws IOException {
        String mime = "H265".equalsIgnoreCase(mCodec) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrateMbps * 1000 * 1000);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SECONDS);

        mEncoder = MediaCodec.createEncoderByType(mime);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        initEGL();
        // Programs are shared between the caller's context and ours, so it is built in the
        // current one.
        mProgram = OffScreenRenderPass.createProgram(mContext, OffScreenRenderPass.VERTEX_SHADER,
                "shaders/videoTex2D.frag");
    }

    /**
     * Uses the caller's display, which the caller has initialised.
     */
    private void initEGL() {
        mEglDisplay = EGL14.eglGetCurrentDisplay();
        if (mEglDisplay == null || mEglDisplay == EGL14.EGL_NO_DISPLAY) {
            mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        }

        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw new RuntimeException("Unable to choose a recordable EGL config: " + EGL14.eglGetError());
        }

        int[] contextAttributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
        };
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], mSharedContext, contextAttributes, 0);
        if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Unable to create EGL context: " + EGL14.eglGetError());
        }

        int[] surfaceAttributes = {
                EGL14.EGL_NONE
        };
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mInputSurface, surfaceAttributes, 0);
        if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Unable to create EGL window surface: " + EGL14.eglGetError());
        }
    }

    /**
     * Draws the texture into the encoder's surface with the given presentation time, then passes
     * what the encoder has ready to the muxer. The caller's surfaces and context are current again
     * afterwards.
     */
    public void encodeFrame(int textureId, long timestampNs) {
        if (mEncoder == null) {
            Log.w(TAG, "encodeFrame() not started or already stopped");
            return;
        }
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext context = EGL14.eglGetCurrentContext();

        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            Log.e(TAG, "eglMakeCurrent failed: " + EGL14.eglGetError());
            return;
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
        OffScreenRenderPass.drawTexture(mProgram, mQuad, textureId, GLES20.GL_TEXTURE_2D,
                OffScreenRenderPass.IDENTITY);
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timestampNs);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);

        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);

        drainEncoder(false);
    }

    /**
     * Ends the stream, finishes the file, releases everything and then tells the listener. A
     * second call does nothing.
     */
    public void stop() {
        if (mEncoder == null) {
            return;
        }
        boolean result = false;
        try {
            mEncoder.signalEndOfInputStream();
            drainEncoder(true);
            mEncoder.stop();
            if (mMuxerStarted) {
                mMuxer.stop();
                result = true;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop() failed: " + e.getMessage());
        }
        release();
        Log.i(TAG, "stop() " + mPath + " result = " + result);
        if (mListener != null) {
            mListener.onRecordFinish(result);
        }
    }

    private void release() {
        mEncoder.release();
        mEncoder = null;
        if (mMuxer != null) {
            mMuxer.release();
            mMuxer = null;
        }
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        if (mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (mEglContext != null && mEglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL14.EGL_NO_CONTEXT;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * Moves encoded output into the muxer. The muxer starts when the encoder announces its output
     * format. Without endOfStream it takes only what is ready now; with it, it waits for the end of
     * stream, for at most MAX_EOS_WAIT_ROUNDS rounds.
     */
    private void drainEncoder(boolean endOfStream) {
        int waitRounds = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? EOS_WAIT_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waitRounds > MAX_EOS_WAIT_ROUNDS) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                // The codec config is carried by the output format the track was added with.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (data != null && mBufferInfo.size > 0 && mMuxerStarted) {
                    data.position(mBufferInfo.offset);
                    data.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }
}
