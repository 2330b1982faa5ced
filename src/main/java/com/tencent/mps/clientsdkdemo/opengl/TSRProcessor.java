/*
 * Decodes a local video onto an OpenGL ES texture, runs each frame through two processing paths
 * chosen by the caller, and records the results as left.mp4 and right.mp4 so the two can be
 * compared. start parses the algorithm and resolution labels and reads the frame rate from
 * metadata. init then moves to a dedicated GL thread, which creates the EGL context and the
 * decoder and, once the SDK license check answers, the render passes, the recorders and the decode
 * thread. Decoding and rendering run in lock-step: the decode thread releases one frame to a
 * SurfaceTexture, onFrameAvailable posts dumpFrame to the GL thread, and dumpFrame asks for the
 * next frame when it is done. release tears everything down on the GL thread.
 */
package com.tencent.mps.clientsdkdemo.opengl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.tie.api.TIEPass;
import com.tencent.mps.tie.api.TSRPass;
import com.tencent.mps.tie.api.TSRSdk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnFrameAvailableListener so the SurfaceTexture fed by the decoder can signal each new
 * frame. GL state, the SDK passes and both recorders are only touched from tasks posted to the GL
 * handler.
 */
@SuppressWarnings("all")
public class TSRProcessor implements SurfaceTexture.OnFrameAvailableListener {

    private final static String TAG = TSRProcessor.class.getSimpleName();

    // 替换为你的 AppId
    private final long mAppId = 0L;

    // 替换为你的 AuthId
    private final int mAuthId = 0;

    /**
     * Used for the algorithm label resources, for the application context given to the SDK and for
     * the external files directory the recordings are written to.
     */
    private final Context mContext;

    /**
     * Size of the display area, set by start; it only affects the output size in full-screen mode.
     */
    private int mViewWidth;
    private int mViewHeight;

    // 输入视频的宽高
    private int mFrameWidth;
    /**
     * Set by prepareDecoder from the track format and already swapped when the track is rotated by
     * 90 or 270 degrees, so they describe the upright frame.
     */
    private int mFrameHeight;

    // 输出视频的宽高
    private int mOutputWidth;
    /**
     * Size of both recordings and of the bilinear pass output, derived in
     * calculateOutputResolution.
     */
    private int mOutputHeight;

    /**
     * Scale from frame size to output size, passed to TSRPass.init. It is parsed from the
     * resolution label, is 1.0 when the label is empty, and is replaced in init by
     * calculateSrRatio in full-screen mode.
     */
    private float mSrRatio;
    /**
     * True for the full-screen adaptive label; the output size then follows an aspect fit into the
     * view instead of mSrRatio.
     */
    private boolean mIsFullScreenRender;

    // 视频的旋转角度
    private volatile int mRotation;

    // 视频帧率
    private float mFrameRate;

    private String mFileName;

    /**
     * Runs the decode loop; it is created in startDecode and quit and joined in release.
     */
    private HandlerThread mHandlerThread;

    // 解复用器
    private MediaExtractor mExtractor;

    // 解码器
    private volatile MediaCodec mMediaCodec;

    /**
     * Handler on the decode thread; each message it receives runs one feed-and-drain step of the
     * decoder.
     */
    private Handler mHandler;

    /**
     * External OES texture that the SurfaceTexture writes decoded frames into; its size is the
     * upright frame size.
     */
    private Texture mInputTexture;

    /**
     * Records the output of mAlgorithm to left.mp4.
     */
    private MediaRecorder mLeftMediaRecorder;

    /**
     * Records the output of mCompareAlgorithm to right.mp4.
     */
    private MediaRecorder mRightMediaRecorder;

    /**
     * Bridges decoder output to mInputTexture and calls onFrameAvailable for each frame.
     */
    private SurfaceTexture mSurfaceTexture;

    /**
     * Thread that owns the EGL context; GL work in this class is posted to its handler.
     */
    private HandlerThread mGLHandlerThread;
    private Handler mGLHandler;

    /**
     * EGL objects created by initEGL on the GL thread and destroyed in release. The pbuffer
     * surface is what the context is made current against, while drawing goes through the
     * offscreen passes.
     */
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;

    /**
     * Converts the external OES frame to a regular 2D texture at frame size, applying the
     * SurfaceTexture transform; every processing path reads its result.
     */
    private OffScreenRenderPass mTexOESToTex2DPass;

    /**
     * Scales the 2D frame to output size for the NORMAL path, so plain playback is recorded at the
     * same size as the enhanced output.
     */
    private OffScreenRenderPass mBilinearRenderPass;

    /**
     * Set on the decode thread when the decoder reports end of stream; dumpFrame combines it with
     * the counters below to decide when to stop recording.
     */
    private volatile boolean mIsDecodeDone;
    private Object mPlayFrameCountLock = new Object();
    /**
     * Frames consumed by dumpFrame on the GL thread.
     */
    private volatile int mPlayFrameCount = 0;
    /**
     * Frames the decoder has released to the surface. When this equals mPlayFrameCount after end
     * of stream, every released frame has been recorded.
     */
    private volatile long mVideoFrameCount = 0;
    /**
     * Frame count from metadata, or -1 when unknown; it is used only for progress.
     */
    private volatile long mTotalVideoFrameCount = 0;

    /**
     * Path recorded to the left file.
     */
    private volatile Algorithm mAlgorithm;

    /**
     * Path recorded to the right file.
     */
    private volatile Algorithm mCompareAlgorithm;

    // 画质增强
    private TIEPass mTIEPass;

    /**
     * Created only when mCompareAlgorithm is IE_STD or IE_PRO; it feeds the right file.
     */
    private TIEPass mTIEPassCmp;

    // 超分辨率
    private TSRPass mTSRPass;

    /**
     * Created only when mCompareAlgorithm is an SR variant; it feeds the right file.
     */
    private TSRPass mTSRPassCmp;

    /**
     * Receives errors, progress and the two finished file paths; it is cleared in release.
     */
    private EglThreadListener mListener;

    /**
     * onError can be called on the caller's thread, the GL thread or the decode thread, so
     * implementations should not assume any one thread.
     */
    public interface EglThreadListener {
        void onError(String errInfo);

        /**
         * Called once both recordings have reported finishing, with the two output paths.
         */
        void onProcessDone(String leftFilePath, String rightFilePath);

        /**
         * Percent of frames processed, or 99 when the total frame count is unknown.
         */
        void onProgressCallback(int progress);
    }

    /**
     * Processing choices for each side. toString returns a label from resources, which stays null
     * until initializeDescriptions runs.
     */
    public enum Algorithm {
        NORMAL,
        IE_STD,
        SR_STD,
        SR_STD_EH,
        IE_PRO,
        SR_PRO,
        SR_PRO_EH;

        private String description;

        /**
         * Assigns labels by position from the string array, so the array order must match the
         * declaration order. An array shorter than the seven constants throws, and extra entries
         * are ignored.
         */
        public static void initializeDescriptions(Context context) {
            String[] descriptions = context.getResources().getStringArray(R.array.video_algorithm);
            if (descriptions.length < Algorithm.values().length) {
                throw new IllegalStateException("The array length in arrays.xml does not match the number of enum constants.");
            }
            NORMAL.setDescription(descriptions[0]);
            IE_STD.setDescription(descriptions[1]);
            SR_STD.setDescription(descriptions[2]);
            SR_STD_EH.setDescription(descriptions[3]);
            IE_PRO.setDescription(descriptions[4]);
            SR_PRO.setDescription(descriptions[5]);
            SR_PRO_EH.setDescription(descriptions[6]);
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Starts the GL thread at once, so the later posts from init and release have a looper to run
     * on. Labels are loaded here so Algorithm.toString works before start.
     */
    public TSRProcessor(Context context) {
        mContext = context;
        Algorithm.initializeDescriptions(mContext);
        // 创建 GL 操作线程
        mGLHandlerThread = new HandlerThread("EglThread");
        mGLHandlerThread.start();
        mGLHandler = new Handler(mGLHandlerThread.getLooper());
    }

    /**
     * Runs on the caller's thread: it maps the labels to algorithms, reads metadata, then hands
     * off to init, which does the rest asynchronously. Nothing is processed until init's posted
     * task and the license callback have run.
     */
    public void start(String videoPath, String algorithm, String compareAlgorithm, String resolution, int viewWidth, int viewHeight, EglThreadListener listener) {
        Log.i(TAG, "viewWidth = " + viewWidth + ", viewHeight = " + viewHeight);
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        mListener = listener;

        // Each algorithm is matched in two spellings; a label that matches no case leaves the
        // field unchanged.
        switch (Objects.requireNonNull(algorithm)) {
            case "Standard Edition Quality Enhancement":
            case "标准版画质增强":
                mAlgorithm = Algorithm.IE_STD;
                break;
            case "Standard Edition Super Resolution":
            case "标准版超分辨率":
                mAlgorithm = Algorithm.SR_STD;
                break;
            case "Pro Edition Super Resolution + Color Optimization":
            case "专业版超分辨率+色彩优化":
                mAlgorithm = Algorithm.SR_PRO_EH;
                break;
            case "Standard Edition Super Resolution + Color Optimization":
            case "标准版超分辨率+色彩优化":
                mAlgorithm = Algorithm.SR_STD_EH;
                break;
            case "专业版画质增强":
            case "Pro Edition Quality Enhancement":
                mAlgorithm = Algorithm.IE_PRO;
                break;
            case "Pro Edition Super Resolution":
            case "专业版超分辨率":
                mAlgorithm = Algorithm.SR_PRO;
                break;
            case "普通播放":
            case "Normal playback":
                mAlgorithm = Algorithm.NORMAL;
                break;
        }

        // Same mapping for the comparison side, which drives the right recording.
        switch (Objects.requireNonNull(compareAlgorithm)) {
            case "Standard Edition Quality Enhancement":
            case "标准版画质增强":
                mCompareAlgorithm = Algorithm.IE_STD;
                break;
            case "Standard Edition Super Resolution":
            case "标准版超分辨率":
                mCompareAlgorithm = Algorithm.SR_STD;
                break;
            case "Pro Edition Super Resolution + Color Optimization":
            case "专业版超分辨率+色彩优化":
                mCompareAlgorithm = Algorithm.SR_PRO_EH;
                break;
            case "Standard Edition Super Resolution + Color Optimization":
            case "标准版超分辨率+色彩优化":
                mCompareAlgorithm = Algorithm.SR_STD_EH;
                break;
            case "专业版画质增强":
            case "Pro Edition Quality Enhancement":
                mCompareAlgorithm = Algorithm.IE_PRO;
                break;
            case "Pro Edition Super Resolution":
            case "专业版超分辨率":
                mCompareAlgorithm = Algorithm.SR_PRO;
                break;
            case "普通播放":
            case "Normal playback":
                mCompareAlgorithm = Algorithm.NORMAL;
                break;
        }

        // 解析输出分辨率取值
        if (!TextUtils.isEmpty(resolution)) {
            // The full-screen label defers the ratio to init, where it is derived from the fitted
            // output size. Any other non-empty label must parse as a float: "1.5" turns a 1280x720
            // frame into 1920x1080 output, and a non-numeric label throws NumberFormatException
            // here.
            if ("全屏自适应".equals(resolution) || "Full Screen Adaptive".equals(resolution)) {
                mIsFullScreenRender = true;
            } else {
                mSrRatio = Float.parseFloat(resolution);
            }
        } else {
            mSrRatio = 1.0f;
        }

        // 获取视频帧率
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // 初始化 MediaExtractor
        mExtractor = new MediaExtractor();
        try {
            if (videoPath != null) {
                mExtractor.setDataSource(videoPath);
                retriever.setDataSource(videoPath);
            }
        } catch (IOException e) {
            // On an open failure the error is reported and start returns before init, so no GL
            // work is queued.
            Log.e(TAG, "open source failed: " + e.getMessage());
            mListener.onError("Open source failed: " + e.getMessage());
            releaseRetriever(retriever);
            return;
        }
        // The frame rate is derived from duration over frame count. If either value is missing, it
        // falls back to 30 fps and an unknown total of -1, which makes progress report 99.
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            long videoDurationMs = Long.parseLong(duration);
            String videoFrameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            if (videoFrameCount != null) {
                mTotalVideoFrameCount = Long.parseLong(videoFrameCount);
                float frameDurationMs = videoDurationMs / (float) mTotalVideoFrameCount;
                // Rounded to two decimals: 10010 ms over 300 frames gives 33.3667 ms per frame,
                // and 1000 / 33.3667 = 29.970; times 100 that rounds to 2997, so the rate is 29.97
                // fps.
                mFrameRate = Math.round((1000 / frameDurationMs) * 100) * 0.01f;
                Log.i(TAG, "video frame rate = " + mFrameRate + ", frame count = " + mTotalVideoFrameCount);
            } else {
                mFrameRate = 30;
                mTotalVideoFrameCount = -1;
                Log.w(TAG, "retriever.extractMetadata failed!");
            }
        } else {
            mFrameRate = 30;
            mTotalVideoFrameCount = -1;
            Log.w(TAG, "retriever.extractMetadata failed!");
        }
        // The retriever is only needed for these two values, so it is released before init.
        releaseRetriever(retriever);
        init();
    }

    /**
     * A failure to release is only logged, so start can go on.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Log.e(TAG, "release retriever failed: " + e.getMessage());
        }
    }

    /**
     * Must run on the GL thread, because it leaves mEglContext current on the calling thread and
     * every later GL call relies on that. Any failure throws RuntimeException with the EGL error
     * code, which init turns into onError.
     */
    private void initEGL() {
        // 获取默认显示设备
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("Unable to get EGL14 display: " + EGL14.eglGetError());
        }

        // 初始化 EGL
        int[] version = new int[2]; // 存储 EGL 版本
        // The major and minor versions land in version[0] and version[1]; they are not used
        // further.
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("Unable to initialize EGL14: " + EGL14.eglGetError());
        }

        // 选择 RGBA8888 + OpenGL ES 3 渲染类型的配置
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_NONE // 终止符
        };

        // Only the first matching config is requested. numConfigs reports how many were written,
        // and zero means no config fits RGBA8888 with ES 3 rendering.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("Unable to choose EGL config: " + EGL14.eglGetError());
        }

        if (numConfigs[0] <= 0) {
            throw new RuntimeException("No EGL configs found");
        }

        // 创建 EGL 上下文
        int[] contextAttributes = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, // OpenGL ES 3
                EGL14.EGL_NONE // 终止符
        };

        // Client version 3 asks for an ES 3 context, matching the ES3 renderable bit in the
        // config; no context is shared.
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Unable to create EGL context: " + EGL14.eglGetError());
        }

        // 创建 PBuffer Surface
        int[] surfaceAttributes = {
                EGL14.EGL_NONE // 终止符
        };

        // With no size attributes the pbuffer takes default dimensions; nothing is drawn into it,
        // it only gives the context a surface to be current on.
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, configs[0], surfaceAttributes, 0);
        if (mEglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Unable to create EGL surface: " + EGL14.eglGetError());
        }

        // 绑定上下文
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("Unable to make EGL context current: " + EGL14.eglGetError());
        }
    }

    /**
     * Queues the whole setup on the GL thread, so it returns immediately and results arrive
     * through the listener. The steps run in a fixed order: EGL first, because prepareDecoder
     * creates a GL texture; then the version check; then the SDK license init, whose callback
     * creates the passes and recorders and starts decoding.
     */
    public void init() {
        mGLHandler.post(() -> {
            try {
                initEGL();
                prepareDecoder();
            } catch (IOException | RuntimeException e) {
                // An EGL or decoder failure ends setup here; nothing after this point runs.
                mListener.onError(e.getMessage());
                return;
            }
            // TSRSDK 需要 OpenGL ES 3.1 及以上的版本才可以正常运行
            String version = GLES30.glGetString(GLES30.GL_VERSION);
            Log.i(TAG, "OpenGL ES Version: " + version);
            // Expects the number as the third space-separated token, as in "OpenGL ES 3.2 ...",
            // which yields 3.2. Below 3.1 nothing further is set up and decoding never starts.
            String[] splitStr = version.split(" ");
            float esVersion = Float.parseFloat(splitStr[2]);
            if (esVersion >= 3.1f) { // 设备支持 GPU 超分
                if (mIsFullScreenRender) { // 全屏自适应模式，设置动态分辨率
                    // Full-screen mode can only pick its ratio here, after prepareDecoder has
                    // fixed both the output size and the upright frame size.
                    mSrRatio = calculateSrRatio(mOutputWidth, mOutputHeight, mFrameWidth, mFrameHeight);
                }
                // The license callback is re-posted to the GL thread because the passes it creates
                // need the current EGL context. The last argument routes SDK log messages to Log
                // by level.
                TSRSdk.getInstance().init(mContext.getApplicationContext(), mAppId, mAuthId,
                        status -> mGLHandler.post(() -> {
                            // 在线鉴权结果回调
                            if (status == TSRSdk.TSRSdkLicenseStatus.AVAILABLE) {
                                Log.i(TAG, "Online verify sdk license success: " + status);
                                // 创建 TSRPass
                                if (mAlgorithm == Algorithm.SR_STD) {
                                    mTSRPass = new TSRPass(TSRPass.TSRAlgorithmType.STANDARD);
                                } else if (mAlgorithm == Algorithm.SR_STD_EH) {
                                    mTSRPass = new TSRPass(TSRPass.TSRAlgorithmType.STANDARD_COLOR_RETOUCHING_EXT);
                                } else if (mAlgorithm == Algorithm.SR_PRO) {
                                    mTSRPass = new TSRPass(TSRPass.TSRAlgorithmType.PROFESSIONAL);
                                } else if (mAlgorithm == Algorithm.SR_PRO_EH) {
                                    mTSRPass = new TSRPass(TSRPass.TSRAlgorithmType.PROFESSIONAL_COLOR_RETOUCHING_EXT);
                                } else if (mAlgorithm == Algorithm.IE_STD) {
                                    mTIEPass = new TIEPass(TIEPass.TIEAlgorithmType.STANDARD);
                                } else if (mAlgorithm == Algorithm.IE_PRO) {
                                    mTIEPass = new TIEPass(TIEPass.TIEAlgorithmType.PROFESSIONAL);
                                }
                                // 初始化 TSRPass/TIEPass
                                if (isSrAlgorithm(mAlgorithm)) {
                                    // SR passes take the upright frame size and mSrRatio, while IE
                                    // passes take only the frame size. An init failure is reported
                                    // through onError, but setup continues.
                                    TSRPass.TSRInitStatusCode code = mTSRPass.init(mFrameWidth, mFrameHeight, mSrRatio);
                                    if (code == TSRPass.TSRInitStatusCode.SUCCESS) {
                                        Log.i(TAG, "TSRPass init success.");
                                    } else {
                                        String errorMsg = "TSRPass initialization failed. " + code.getDescription();
                                        Log.e(TAG, errorMsg);
                                        mListener.onError(errorMsg);
                                    }
                                } else if (mAlgorithm != Algorithm.NORMAL) {
                                    TIEPass.TIEInitStatusCode code = mTIEPass.init(mFrameWidth, mFrameHeight);
                                    if (code == TIEPass.TIEInitStatusCode.SUCCESS) {
                                        Log.i(TAG, "TIEPass init success.");
                                    } else {
                                        String errorMsg = "TIEPass initialization failed. " + code.getDescription();
                                        Log.e(TAG, errorMsg);
                                        mListener.onError(errorMsg);
                                    }
                                }

                                // 创建 对比用 TSRPass
                                if (mCompareAlgorithm == Algorithm.SR_STD) {
                                    mTSRPassCmp = new TSRPass(TSRPass.TSRAlgorithmType.STANDARD);
                                } else if (mCompareAlgorithm == Algorithm.SR_STD_EH) {
                                    mTSRPassCmp = new TSRPass(TSRPass.TSRAlgorithmType.STANDARD_COLOR_RETOUCHING_EXT);
                                } else if (mCompareAlgorithm == Algorithm.SR_PRO) {
                                    mTSRPassCmp = new TSRPass(TSRPass.TSRAlgorithmType.PROFESSIONAL);
                                } else if (mCompareAlgorithm == Algorithm.SR_PRO_EH) {
                                    mTSRPassCmp = new TSRPass(TSRPass.TSRAlgorithmType.PROFESSIONAL_COLOR_RETOUCHING_EXT);
                                } else if (mCompareAlgorithm == Algorithm.IE_STD) {
                                    mTIEPassCmp = new TIEPass(TIEPass.TIEAlgorithmType.STANDARD);
                                } else if (mCompareAlgorithm == Algorithm.IE_PRO) {
                                    mTIEPassCmp = new TIEPass(TIEPass.TIEAlgorithmType.PROFESSIONAL);
                                }
                                // 初始化 TSRPass/TIEPass
                                if (isSrAlgorithm(mCompareAlgorithm)) {
                                    TSRPass.TSRInitStatusCode code = mTSRPassCmp.init(mFrameWidth, mFrameHeight, mSrRatio);
                                    if (code == TSRPass.TSRInitStatusCode.SUCCESS) {
                                        Log.i(TAG, "TSRPass init success.");
                                    } else {
                                        String errorMsg = "TSRPass initialization failed. " + code.getDescription();
                                        Log.e(TAG, errorMsg);
                                        mListener.onError(errorMsg);
                                    }
                                } else if (mCompareAlgorithm != Algorithm.NORMAL) {
                                    TIEPass.TIEInitStatusCode code = mTIEPassCmp.init(mFrameWidth, mFrameHeight);
                                    if (code == TIEPass.TIEInitStatusCode.SUCCESS) {
                                        Log.i(TAG, "TIEPass init success.");
                                    } else {
                                        String errorMsg = "TIEPass initialization failed. " + code.getDescription();
                                        Log.e(TAG, errorMsg);
                                        mListener.onError(errorMsg);
                                    }
                                }

                                // A second version check, which reads the first decimal number in
                                // the string with a regex; versions under 3.1 are reported through
                                // onError.
                                String glVersion = GLES30.glGetString(GLES30.GL_VERSION);
                                Pattern pattern = Pattern.compile("-?\\d+\\.\\d+");
                                Matcher matcher = pattern.matcher(glVersion);
                                if (matcher.find()) {
                                    float versionNum = Float.parseFloat(matcher.group());
                                    if (versionNum < 3.1f) {
                                        String errorMsg = String.format("The current device's OpenGL ES version is too low, which is %s.\nTSRSDK requires OpenGL ES 3.1 or above to run properly.", glVersion);
                                        Log.e(TAG, errorMsg);
                                        mListener.onError(errorMsg);
                                    }
                                }
                            } else { // 鉴权失败
                                // A failed license still falls through to the pass, recorder and
                                // decode setup below; the SDK-based sides then find their pass
                                // null in dumpFrame.
                                String errorMsg = "Online verify sdk license failed: " + status;
                                Log.e(TAG, errorMsg);
                                mListener.onError(errorMsg);
                            }

                            // 创建 渲染 Pass
                            mTexOESToTex2DPass = new OffScreenRenderPass();
                            mTexOESToTex2DPass.init(GLES30.GL_TEXTURE_2D, mInputTexture.getWidth(), mInputTexture.getHeight(),
                                    "shaders/videoTexOES.frag");

                            // Recorders are configured at output size with the metadata frame rate
                            // before decoding starts, so the first frame already has somewhere to
                            // go.
                            mBilinearRenderPass = new OffScreenRenderPass();
                            mBilinearRenderPass.init(GLES30.GL_TEXTURE_2D, mOutputWidth, mOutputHeight,
                                    "shaders/videoTex2D.frag");

                            // 配置 MediaRecorder
                            configureMediaRecorder(mOutputWidth, mOutputHeight,
                                    mFrameRate, 10, "H264");

                            // 开启解码
                            startDecode();
                        }), (level, tag, msg) -> {
                    // Levels other than the five Log constants handled here are dropped.
                    switch (level) {
                        case Log.VERBOSE:
                            Log.v(tag, msg);
                            break;
                        case Log.DEBUG:
                            Log.d(tag, msg);
                            break;
                        case Log.INFO:
                            Log.i(tag, msg);
                            break;
                        case Log.WARN:
                            Log.w(tag, msg);
                            break;
                        case Log.ERROR:
                            Log.e(tag, msg);
                            break;
                    }
                });
            }
        });
    }

    /**
     * Creates one recorder per side under the dump_video external files directory. Both use the
     * same size, rotation, frame rate, bitrate and codec, and both get the EGL context current on
     * this thread, which here is mEglContext.
     */
    private void configureMediaRecorder(int width, int height, float frameRate, int videoBitrate, String videoCodecType) {
        String left = mContext.getExternalFilesDir("dump_video/") + "/left.mp4";
        String right = mContext.getExternalFilesDir("dump_video/") + "/right.mp4";

        // 左右两路录制完成标记
        AtomicBoolean leftCompleted = new AtomicBoolean(false);
        AtomicBoolean rightCompleted = new AtomicBoolean(false);

        mLeftMediaRecorder = new MediaRecorder(mContext, left, width, height,
                mRotation, frameRate, videoBitrate, videoCodecType, EGL14.eglGetCurrentContext());
        mLeftMediaRecorder.setOnRecordFinishListener(result -> {
            leftCompleted.set(true);
            if (leftCompleted.get() && rightCompleted.get()) {
                mListener.onProcessDone(left, right);
            }
        });
        mRightMediaRecorder = new MediaRecorder(mContext, right, width, height,
                mRotation, frameRate, videoBitrate, videoCodecType, EGL14.eglGetCurrentContext());
        mRightMediaRecorder.setOnRecordFinishListener(result -> {
            rightCompleted.set(true);
            if (leftCompleted.get() && rightCompleted.get()) {
                mListener.onProcessDone(left, right);
            }
        });

        // A failure to start either recorder is reported through onError; init still goes on to
        // startDecode.
        try {
            mLeftMediaRecorder.start();
            mRightMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mListener.onError("MediaCodec exception: " + e.getMessage());
        }
    }

    /**
     * Picks the first video track, fixes the upright frame size and the output size, and sends the
     * decoder's output to a SurfaceTexture over a new OES texture. Runs on the GL thread after
     * initEGL, because creating the texture needs the current context.
     */
    private void prepareDecoder() throws RuntimeException, IOException {
        Log.i(TAG, "prepareDecoder");

        // 选择轨道，准备解码操作
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null) {
                // Only the first track whose MIME type starts with video/ is selected, so
                // readSampleData returns only video samples.
                if (mime.startsWith("video/")) {
                    // 选择这个视频轨道
                    mExtractor.selectTrack(i);

                    // 获取视频宽高，旋转 90/270 度时交换宽高
                    mFrameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    mFrameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // A 1920x1080 track with rotation 90 becomes 1080x1920 here; mRotation is also
                    // passed to both recorders.
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        mRotation = format.getInteger(MediaFormat.KEY_ROTATION);
                        if (mRotation == 90 || mRotation == 270) {
                            int temp = mFrameWidth;
                            mFrameWidth = mFrameHeight;
                            mFrameHeight = temp;
                        }
                    }

                    // 计算输出分辨率
                    calculateOutputResolution();

                    // 创建纹理对象
                    mInputTexture = new Texture(false, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0,
                            mFrameWidth, mFrameHeight);

                    // 创建 SurfaceTexture，解码器输出的数据填充至 Texture 对象中
                    mSurfaceTexture = new SurfaceTexture(mInputTexture.getTextureId());
                    // Each decoded frame rendered to the surface triggers onFrameAvailable.
                    mSurfaceTexture.setOnFrameAvailableListener(this);
                    Surface surface = new Surface(mSurfaceTexture);
                    // 创建 MediaCodec 解码器
                    mMediaCodec = MediaCodec.createDecoderByType(mime);
                    // 配置解码器
                    mMediaCodec.configure(format, surface, null, 0);
                    break;
                }
            }
        }

        // When no video track exists, no decoder was created, so this call throws
        // NullPointerException, which init reports through onError.
        mMediaCodec.start();
    }

    /**
     * In full-screen mode the upright frame is fitted inside the view with its aspect ratio kept;
     * otherwise the frame size is scaled by mSrRatio.
     */
    private void calculateOutputResolution() {
        // 计算输出分辨率
        if (mIsFullScreenRender) { // 全屏自适应模式
            int targetHeight, targetWidth;
            // 视图与视频的宽高比
            double videoAspectRatio = (double) mFrameWidth / mFrameHeight;
            double viewAspectRatio = (double) mViewWidth / mViewHeight;

            // Example: a 1920x1080 frame (1.78) in a 1080x2000 view (0.54) takes the else branch,
            // which gives width 1080 and height 1080 / 1.78 = 607 after truncation.
            if (viewAspectRatio > videoAspectRatio) {
                // View 是“更宽”的，需要按高度缩放视频，左右会有黑边
                targetHeight = mViewHeight;
                targetWidth = (int) (targetHeight * videoAspectRatio);
            } else {
                // View 是“更高”的，需要按宽度缩放视频，上下会有黑边
                targetWidth = mViewWidth;
                targetHeight = (int) (targetWidth / videoAspectRatio);
            }
            mOutputWidth = targetWidth;
            mOutputHeight = targetHeight;
        } else {
            // With ratio 1.5, 1280x720 becomes 1920x1080; the int cast drops any fraction.
            mOutputWidth = (int) (mFrameWidth * mSrRatio);
            mOutputHeight = (int) (mFrameHeight * mSrRatio);
        }
    }

    /**
     * Each message on the decode thread feeds at most one sample and then tries once to drain one
     * output buffer, waiting up to 10 ms for each. A rendered frame schedules no further message:
     * dumpFrame requests the next step once the GL thread has consumed that frame, so decoding
     * stays one frame ahead of rendering. beginTime anchors the pacing to the wall clock.
     */
    private void startDecode() {
        Log.i(TAG, "start decode");
        final long beginTime = System.currentTimeMillis();
        mHandlerThread = new HandlerThread("DecodeThread");
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int index = mMediaCodec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(index);
                    int sampleSize = mExtractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no samples left, so an empty buffer
                    // flagged as end of stream is queued.
                    if (sampleSize < 0) {
                        mMediaCodec.queueInputBuffer(index, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        Log.i(TAG, "sampleTime: " + mExtractor.getSampleTime());
                        mMediaCodec.queueInputBuffer(index, 0, sampleSize,
                                mExtractor.getSampleTime(), 0);
                        // The extractor moves to the next sample only after this one has been
                        // queued.
                        mExtractor.advance();
                    }
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000);

                // End of stream stops the loop: no further message is sent, and dumpFrame is
                // posted so it can stop the recorders once every released frame has been consumed.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mIsDecodeDone = true;
                    mGLHandler.post(() -> dumpFrame());
                } else if (outIndex >= 0) {
                    // 按 pts 控制输出节奏
                    Log.i(TAG, "bufferInfo.pts: " + bufferInfo.presentationTimeUs);

                    // Frames are held until their presentation time: a frame at pts 1000 ms
                    // reached 400 ms after beginTime sleeps 600 ms, so output follows the source
                    // timing. Late frames go out at once.
                    long ptsMs = bufferInfo.presentationTimeUs / 1000;
                    long curTime = System.currentTimeMillis() - beginTime;
                    if (ptsMs > curTime) {
                        try {
                            Thread.sleep(ptsMs - curTime);
                        } catch (InterruptedException e) {
                            // An interrupted sleep is reported, but the frame is still counted and
                            // released.
                            Log.e(TAG, "mediacodec exception:" + e.getMessage());
                            mListener.onError("mediacodec exception:" + e.getMessage());
                        }
                    }
                    // Counted before release, so the count already includes this frame when
                    // dumpFrame compares it.
                    mVideoFrameCount++;
                    // Passing true renders the buffer to the SurfaceTexture's surface, which leads
                    // to onFrameAvailable.
                    mMediaCodec.releaseOutputBuffer(outIndex, true);
                } else {
                    // No frame was produced (a timeout or a format or buffer change), so the loop
                    // re-posts itself to keep feeding input.
                    sendEmptyMessage(0);
                }
            }
        };
        // The first message starts the loop.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Posts teardown to the GL thread, so it runs after any queued frame work and with the EGL
     * context current for deleting GL objects. Order matters: the SDK passes and render passes go
     * first, then the recorders are stopped. The decode thread is stopped and joined before the
     * codec and extractor it uses are released, and the EGL objects are destroyed last, after the
     * textures.
     */
    public void release() {
        mGLHandler.post(() -> {
            Log.i(TAG, "eglThread release");
            if (mBilinearRenderPass != null) {
                mBilinearRenderPass.release();
            }

            if (mTexOESToTex2DPass != null) {
                mTexOESToTex2DPass.release();
            }

            if (mTIEPass != null) {
                mTIEPass.deInit();
                mTIEPass = null;
            }

            if (mTIEPassCmp != null) {
                mTIEPassCmp.deInit();
                mTIEPassCmp = null;
            }

            if (mTSRPass != null) {
                mTSRPass.deInit();
                mTSRPass = null;
            }

            if (mTSRPassCmp != null) {
                mTSRPassCmp.deInit();
                mTSRPassCmp = null;
            }

            // SDK shutdown follows the deinit of every pass created from it.
            TSRSdk.getInstance().deInit();

            // A run still in progress ends its files here. The listeners are dropped first, so a
            // cancelled run is not reported as done.
            if (mLeftMediaRecorder != null) {
                mLeftMediaRecorder.setOnRecordFinishListener(null);
                mLeftMediaRecorder.stop();
                mLeftMediaRecorder = null;
            }

            if (mRightMediaRecorder != null) {
                mRightMediaRecorder.setOnRecordFinishListener(null);
                mRightMediaRecorder.stop();
                mRightMediaRecorder = null;
            }

            // quitSafely lets messages already due finish, and join waits for the thread to end,
            // so handleMessage cannot use the codec after it is released below.
            if (mHandlerThread != null) {
                mHandlerThread.quitSafely();
                try {
                    mHandlerThread.join();
                } catch (InterruptedException e) {
                    Log.e(TAG, Objects.requireNonNull(e.getMessage()));
                    mListener.onError(e.getMessage());
                }
                mHandlerThread = null;
            }
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            if (mMediaCodec != null) {
                mMediaCodec.release();
                mMediaCodec = null;
            }

            if (mExtractor != null) {
                mExtractor.release();
                mExtractor = null;
            }

            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }

            if (mInputTexture != null) {
                mInputTexture.release();
                mInputTexture = null;
            }

            if (mPlayFrameCountLock != null) {
                mPlayFrameCountLock = null;
            }

            // EGL objects are destroyed only after the texture releases above, which need the
            // context current.
            if (mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            }
            if (mEglContext != null && mEglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            }
            if (mEglDisplay != null && mEglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglTerminate(mEglDisplay);
            }

            // The GL thread is told to quit from inside its own task; this task still runs to the
            // end.
            if (mGLHandlerThread != null) {
                mGLHandlerThread.quitSafely();
                mGLHandlerThread = null;
            }
            if (mGLHandler != null) {
                mGLHandler.removeCallbacksAndMessages(null);
                mGLHandler = null;
            }
            if (mListener != null) {
                mListener = null;
            }
            mIsDecodeDone = false;
            mVideoFrameCount = 0;
        });
    }

    /**
     * Called with the fitted output size as the view size. It picks the scale along the axis that
     * limits the fit and never returns less than 1.0. Example: 1920x1080 output for a 1280x720
     * frame gives 1920 / 1280 = 1.5, and an output smaller than the frame gives 1.0.
     */
    private float calculateSrRatio(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
        // 计算视图和视频的宽高比
        Log.i(TAG, "viewWidth = " + viewWidth + ", viewHeight = " + viewHeight +
                ", videoWidth = " + videoWidth + ", videoHeight = " + videoHeight);
        double viewAspectRatio = (double) viewWidth / viewHeight;
        double videoAspectRatio = (double) videoWidth / videoHeight;

        if (viewAspectRatio > videoAspectRatio) {
            // 如果视图的宽高比大，则按高度比例缩放
            float ratio = (float) viewHeight / videoHeight;
            return Math.max(ratio, 1.0f);
        } else {
            // 如果视图的宽高比小，则按宽度比例缩放
            float ratio = (float) viewWidth / videoWidth;
            return Math.max(ratio, 1.0f);
        }
    }

    /**
     * Only forwards to the GL thread, since updateTexImage in dumpFrame has to run where the EGL
     * context owning the texture is current.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mGLHandler.post(new Runnable() {
            @Override
            public void run() {
                dumpFrame();
            }
        });
    }

    /**
     * Per-frame work on the GL thread: latch the new frame, convert it to 2D, run both paths, hand
     * both textures to the recorders with the same timestamp, then request the next decode step.
     */
    private void dumpFrame() {
        if (mTexOESToTex2DPass == null) {
            Log.w(TAG, "pass or drawer is null!");
            return;
        }
        // Reached through the post from the decode thread's end-of-stream branch: once every
        // released frame has been consumed, both recorders are stopped and no further decode step
        // is requested.
        if (mIsDecodeDone && mPlayFrameCount == mVideoFrameCount) {
            mLeftMediaRecorder.stop();
            mRightMediaRecorder.stop();
            return;
        }
        // Latches the latest decoded image into mInputTexture. It must come before
        // getTransformMatrix and getTimestamp, which describe that image.
        mSurfaceTexture.updateTexImage();
        Log.i(TAG, "surfaceTexture.timestamp: " + mSurfaceTexture.getTimestamp());
        // 计算解码帧数
        synchronized (mPlayFrameCountLock) {
            mPlayFrameCount++;
        }
        // 获取纹理映射矩阵
        float[] matrix = new float[16];
        // The transform corrects the orientation and cropping of the OES image and is applied by
        // the conversion pass.
        mSurfaceTexture.getTransformMatrix(matrix);

        // Each stays -1 when that side's SDK pass is missing.
        int leftTexture = -1;
        int rightTexture = -1;

        // 执行 OES->2D 转换及映射矩阵变换
        int outTexId = mTexOESToTex2DPass.render(mInputTexture.getTextureId(),
                mInputTexture.getType(), matrix);

        // Left side follows mAlgorithm: NORMAL is upscaled bilinearly to output size, while SR and
        // IE go through the SDK pass built for that algorithm.
        switch (mAlgorithm) {
            case NORMAL:
                // 执行双线性放大纹理操作
                leftTexture = mBilinearRenderPass.render(outTexId, GLES30.GL_TEXTURE_2D);
                break;
            case SR_STD:
            case SR_STD_EH:
            case SR_PRO:
            case SR_PRO_EH:
                if (mTSRPass == null) {
                    Log.w(TAG, "mTSRPass is null!");
                    break;
                }
                leftTexture = mTSRPass.render(outTexId);
                break;
            case IE_PRO:
            case IE_STD:
                if (mTIEPass == null) {
                    Log.w(TAG, "mTIEPass is null!");
                    break;
                }
               leftTexture = mTIEPass.render(outTexId);
                break;
        }

        // The right side does the same for mCompareAlgorithm with its own passes; both sides read
        // the same converted texture, outTexId.
        switch (mCompareAlgorithm) {
            case NORMAL:
                // 执行双线性放大纹理操作
                rightTexture = mBilinearRenderPass.render(outTexId, GLES30.GL_TEXTURE_2D);
                break;
            case SR_STD:
            case SR_STD_EH:
            case SR_PRO:
            case SR_PRO_EH:
                if (mTSRPassCmp == null) {
                    Log.w(TAG, "mTSRPass is null!");
                    break;
                }
                rightTexture = mTSRPassCmp.render(outTexId);
                break;
            case IE_PRO:
            case IE_STD:
                if (mTIEPassCmp == null) {
                    Log.w(TAG, "mTIEPass is null!");
                    break;
                }
                rightTexture = mTIEPassCmp.render(outTexId);
                break;
        }

        // The SurfaceTexture timestamp is in nanoseconds, and both recorders get the same value,
        // so the two files stay frame-aligned.
        long timestamp = mSurfaceTexture.getTimestamp();
        if (mLeftMediaRecorder != null && mRightMediaRecorder != null) {
            mLeftMediaRecorder.encodeFrame(leftTexture, timestamp);
            mRightMediaRecorder.encodeFrame(rightTexture, timestamp);
            if (mTotalVideoFrameCount > -1) {
                // Progress is consumed frames over the metadata total: frame 150 of 300 reports
                // 50.
                mListener.onProgressCallback((int) ((mPlayFrameCount / (float) mTotalVideoFrameCount) * 100));
            } else {
                mListener.onProgressCallback(99);
            }
            // Checked again after encoding so that, if end of stream was seen before this last
            // frame arrived, the recorders stop right after it is written.
            if (mIsDecodeDone && mPlayFrameCount == mVideoFrameCount) {
                mLeftMediaRecorder.stop();
                mRightMediaRecorder.stop();
            }
        }

        // After a rendered frame, only this call resumes the decode loop; the early returns above
        // end decoding.
        mHandler.sendEmptyMessage(0); // schedule to decode next frame.
    }

    /**
     * True for the four SR variants, the only algorithms whose pass is initialized with a scale
     * ratio.
     */
    private boolean isSrAlgorithm(Algorithm algorithm) {
        return algorithm == Algorithm.SR_STD || algorithm == Algorithm.SR_STD_EH ||
                algorithm == Algorithm.SR_PRO || algorithm == Algorithm.SR_PRO_EH;
    }
}
