/*
 * Plays two video files side by side for comparison. Each file is read by its own MediaExtractor
 * and decoded by its own MediaCodec on one background looper thread, and each decoder outputs to a
 * SurfaceTexture bound to an external OES texture. The decode loop is driven by message 0: each
 * step feeds input, collects output, pairs one frame from each decoder, sleeps until their
 * averaged presentation time, and releases both frames to their surfaces. The GL thread waits
 * until both surfaces report a new frame, latches them, sends the next decode message, and draws
 * both textures through offscreen passes into a drawer split by a draggable line. onCreateView
 * must run before start, and onSurfaceCreated is what creates the textures and queues decoder
 * setup.
 */
package com.tencent.mps.clientsdkdemo.view.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.opengl.CompareTexDrawer;
import com.tencent.mps.clientsdkdemo.opengl.OffScreenRenderPass;
import com.tencent.mps.clientsdkdemo.opengl.Texture;
import com.tencent.mps.clientsdkdemo.utils.VideoUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Objects;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the GLSurfaceView renderer, so onSurfaceCreated, onSurfaceChanged and onDrawFrame run on
 * the GL thread while decoding runs on the handler thread.
 */
public class PlayerFragment extends Fragment implements GLSurfaceView.Renderer {
    private static final String TAG = "PlayerFragment";

    private Context mContext;

    /**
     * Created anew by each start call and added to mFrameLayout; until then it is null, which the
     * full-screen handler checks.
     */
    private GLSurfaceView mGLSurfaceView;

    private TextView mLeftVideoResolutionView;
    private TextView mRightVideoResolutionView;
    private TextView mLeftVideoBitrateView;
    private TextView mRightVideoBitrateView;

    /**
     * Sized to the computed output size together with the GL view; its width and height bound the
     * drag area of the comparison icon.
     */
    private FrameLayout mFrameLayout;

    private ImageView mIcon;
    private ImageView mLine;
    /**
     * Finger position inside the icon at ACTION_DOWN, used as the anchor so the icon moves by the
     * drag delta rather than jumping to the finger.
     */
    private float moveX;
    private float moveY;

    /**
     * Display size of the video in pixels; it is either the native frame size or a fitted size
     * from calculateOutputResolution, which rounds down to even values.
     */
    private int mOutputWidth;
    private int mOutputHeight;

    private CompareTexDrawer mCompareTexDrawer;

    /**
     * Bound to the looper of mHandlerThread; codec, extractor and release work is posted here, so
     * those steps run one at a time in posting order.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private OffScreenRenderPass mLeftRenderPass;
    private OffScreenRenderPass mRightRenderPass;

    /**
     * Created on the handler thread in start and used by prepareDecoder and by each decode step on
     * that same thread.
     */
    private volatile MediaExtractor mLeftExtractor;
    private volatile MediaExtractor mRightExtractor;

    /**
     * Box the video must fit inside when not in landscape full screen; start replaces it with the
     * viewport the caller passes.
     */
    private volatile ViewportInfo mViewportInfo;

    private volatile MediaCodec mLeftMediaCodec;
    private volatile MediaCodec mRightMediaCodec;

    /**
     * Set by release; once true, a decode step returns before pairing frames.
     */
    private volatile boolean mIsDecodeStop;

    /**
     * Toggled by tapping the video; while true the decode loop keeps re-sending message 0 without
     * touching the codecs.
     */
    private volatile boolean mIsPause = false;

    /**
     * Set by FrameAvailableListener once both surfaces have a new frame and cleared by
     * onDrawFrame, which then latches both images and requests the next decode step.
     */
    private volatile boolean updateTexture;

    private Texture mLeftInputTexture;
    private Texture mRightInputTexture;

    private SurfaceTexture mLeftSurfaceTexture;
    private SurfaceTexture mRightSurfaceTexture;

    /**
     * Each entry holds a decoded output buffer index with its BufferInfo, queued until the other
     * decoder also has a frame so they are rendered in pairs; touched only on the handler thread.
     */
    private LinkedList<Pair<Integer, MediaCodec.BufferInfo>> mLeftFrameQueue;
    private LinkedList<Pair<Integer, MediaCodec.BufferInfo>> mRightFrameQueue;

    private volatile int mRotation;

    /**
     * Resolution read from metadata in extractAndDisplayBitrateAndResolution; the right file is
     * read second, so its size wins when both report one.
     */
    private int mFrameWidth;
    private int mFrameHeight;

    /**
     * Wait for codec input and output buffers: 10 000 µs, that is 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Wall-clock millis of the first unpaused decode step, -1 until then; pause durations are
     * added to it so elapsed playback time excludes pauses.
     */
    long startTime = -1; // First frame start time
    /**
     * Wall-clock millis when the current pause began; pausing marks that it was recorded, so
     * repeated paused steps keep the first value.
     */
    long pauseTime = 0;
    boolean pausing = false;

    boolean leftEndFlag; // Whether the decoder has reached the end of the stream
    boolean rightEndFlag; // Whether the decoder has reached the end of the stream

    /**
     * One listener is shared by both SurfaceTextures, which is how it can tell when both have
     * delivered a frame.
     */
    private FrameAvailableListener listener = new FrameAvailableListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The decode thread is started here, before any start call, because start and release post
        // to mHandler right away.
        View root = inflater.inflate(R.layout.fragment_player, container, false /* attachToRoot */);

        createDecodeHandler();

        mContext = getActivity();

        mLeftVideoResolutionView = root.findViewById(R.id.left_video_resolution);
        mRightVideoResolutionView = root.findViewById(R.id.right_video_resolution);
        mLeftVideoBitrateView = root.findViewById(R.id.left_video_bitrate);
        mRightVideoBitrateView = root.findViewById(R.id.right_video_bitrate);

        mRightVideoBitrateView.setTextColor(getResources().getColor(R.color.after_transcode_bitrate));

        mFrameLayout = root.findViewById(R.id.video_view);

        mIcon = root.findViewById(R.id.drag_cmp_icon);
        mLine = root.findViewById(R.id.drag_cmp_line);
        // Icon and line stay hidden until start has built the video view.
        mIcon.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);

        mViewportInfo = new ViewportInfo((int)mFrameLayout.getX(), (int)mFrameLayout.getY(), mFrameLayout.getWidth(), mFrameLayout.getHeight());

        ImageView full = root.findViewById(R.id.full_screen);
        full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current orientation decides the direction of the toggle: portrait goes to
                // immersive landscape, anything else goes back to portrait.
                int screenOrientation = getResources().getConfiguration().orientation;

                Activity activity = getActivity();
                if (activity == null) {
                    Log.w(TAG, "Change orientation failed! Activity is null.");
                    return;
                }

                // If the activity is portrait, set it to landscape. The video occupies the entire screen of the phone.
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // Hide the top status bar, navigation bar, etc.
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );

                    // Get the screen width and height, the screen width is the longer side
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenWidth = displayMetrics.widthPixels;
                    int screenHeight = displayMetrics.heightPixels;
                    // Width and height are passed swapped, so the video is fitted into the display
                    // turned sideways; e.g. metrics 1080x2400 and a 2000x1000 frame give a
                    // 2400x1080 box with ratio 2.22, above the frame's 2.0, so the output becomes
                    // 2160x1080.
                    calculateOutputResolution(screenHeight, screenWidth, mFrameWidth, mFrameHeight);
                } else {
                    // Landscape, then set it to portrait
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // Clear the full-screen flag
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                    // In portrait the video keeps its native size unless it overflows the
                    // viewport, in which case it is scaled down to fit.
                    mOutputWidth = mFrameWidth;
                    mOutputHeight = mFrameHeight;

                    if (mFrameWidth > mViewportInfo.width || mFrameHeight > mViewportInfo.height) {
                        calculateOutputResolution(mViewportInfo.width, mViewportInfo.height, mFrameWidth, mFrameHeight);
                    }
                }

                // Layout params go to both the GL view and its container, and the tool position is
                // posted so it runs after the new params have been requested.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The GL view only exists after start, so before that there is nothing to
                        // resize.
                        if (mGLSurfaceView == null || mFrameLayout == null) {
                            return;
                        }

                        ViewGroup.LayoutParams layoutParams = mGLSurfaceView.getLayoutParams();
                        layoutParams.width = mOutputWidth;
                        layoutParams.height = mOutputHeight;
                        mGLSurfaceView.setLayoutParams(layoutParams);
                        mFrameLayout.setLayoutParams(layoutParams);

                        mFrameLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                initCompareToolPos();
                            }
                        });
                    }
                });
            }
        });

        return root;
    }

    /**
     * Start playing
     */
    public void start(String leftFile, String rightFile, boolean checkBitrate, ViewportInfo viewportInfo) {
        // Resolution is read on the calling thread before anything else because the layout math
        // and texture sizes below depend on mFrameWidth and mFrameHeight.
        Log.i(TAG, "start() leftFile:" + leftFile + " rightFile:" + rightFile);

        // Need to make sure view has been created
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "start() activity=null");
            return;
        }

        extractAndDisplayBitrateAndResolution(leftFile, mLeftVideoResolutionView, mLeftVideoBitrateView, checkBitrate);
        extractAndDisplayBitrateAndResolution(rightFile, mRightVideoResolutionView, mRightVideoBitrateView, checkBitrate);

        // release is posted to the handler before the setup runnable, and the looper runs them in
        // order, so old codecs and extractors are freed before new extractors are assigned.
        release();
        mViewportInfo = viewportInfo;

        // Extractors are opened on the decode thread, and the GL view is created only after both
        // succeed; its onSurfaceCreated later posts prepareDecoder to this same thread, so the
        // extractors already exist when decoders are built.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLeftExtractor = new MediaExtractor();
                mRightExtractor = new MediaExtractor();

                try {
                    mLeftExtractor.setDataSource(leftFile);
                    mRightExtractor.setDataSource(rightFile);
                } catch (IOException exception) {
                    Log.e(TAG, "open source failed: " + exception.getMessage());
                    // On failure no view is created, so decoding never starts.
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "runOnUiThread.run() mViewportInfo: " + mViewportInfo);
                        // Requests an OpenGL ES 2.0 context; setRenderer starts the GL thread that
                        // calls back into this fragment.
                        mGLSurfaceView = new GLSurfaceView(getContext());
                        mGLSurfaceView.setEGLContextClientVersion(2);
                        mGLSurfaceView.setRenderer(PlayerFragment.this);

                        mOutputWidth = mFrameWidth;
                        mOutputHeight = mFrameHeight;

                        // E.g. with a 1080x1920 viewport and a 1920x1080 frame, the frame is
                        // wider, so it is fitted by width to 1080x607 and then rounded to
                        // 1080x606.
                        if (mFrameWidth > mViewportInfo.width || mFrameHeight > mViewportInfo.height) {
                            calculateOutputResolution(mViewportInfo.width, mViewportInfo.height, mFrameWidth, mFrameHeight);
                        }

                        mGLSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(mOutputWidth, mOutputHeight, Gravity.CENTER));
                        mFrameLayout.addView(mGLSurfaceView);
                        mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(mOutputWidth, mOutputHeight, Gravity.CENTER));

                        // A tap anywhere on the video flips the pause flag that the decode loop
                        // polls.
                        mFrameLayout.setOnClickListener(v -> mIsPause = !mIsPause);

                        mIcon.setVisibility(View.VISIBLE);
                        mLine.setVisibility(View.VISIBLE);

                        // Posted so the icon, line and container have laid-out sizes when the tool
                        // is centred and the touch listener is installed.
                        mFrameLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                initCompareToolPos();

                                mIcon.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        switch (event.getAction()) {
                                            case MotionEvent.ACTION_DOWN: {
                                                // Offsets inside the icon where the finger landed.
                                                moveX = event.getX();
                                                moveY = event.getY();
                                                break;
                                            }
                                            case MotionEvent.ACTION_UP: {
                                                break;
                                            }
                                            case MotionEvent.ACTION_MOVE: {
                                                float left, top;

                                                // The new position is the current one moved by how
                                                // far the finger drifted from its down point.
                                                left = mIcon.getX() + (event.getX() - moveX);
                                                top = mIcon.getY() + (event.getY() - moveY);

                                                // Clamping keeps the icon centre inside the
                                                // container; e.g. a 1000 px wide container and a 100
                                                // px icon allow left from -50 to 950.
                                                left = Math.max(-0.5f * mIcon.getWidth(), Math.min(mFrameLayout.getWidth() - 0.5f * mIcon.getWidth(), left));
                                                top = Math.max(-0.5f * mIcon.getHeight(), Math.min(mFrameLayout.getHeight() - 0.5f * mIcon.getHeight(), top));

                                                // Offset that centres the line under the icon; e.g.
                                                // a 100 px icon and a 4 px line give 48. The drawer
                                                // gets the same position, so the split in the GL
                                                // image follows the drawn line.
                                                float lineDiffWidth = (mIcon.getWidth() / 2.0f) - (mLine.getWidth() / 2.0f);
                                                mCompareTexDrawer.setLinePos(left + lineDiffWidth, top);

                                                mIcon.setTranslationX(left);
                                                mIcon.setTranslationY(top);

                                                // Only the line's X follows the drag; its vertical
                                                // position is left as is.
                                                mLine.setTranslationX(left + lineDiffWidth);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        // Consuming every event, including ACTION_DOWN, keeps the
                                        // following move events coming to this listener.
                                        return true;
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Posted to the decode thread so it never runs during a decode step; it builds fresh decoders
     * for both files and kicks off the loop.
     */
    private void prepareDecoder() {
        if (mHandler == null) {
            Log.e(TAG, "prepareDecoder failed: mHandler is null.");
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Decoders from a previous run are stopped and released before replacements are
                // created; this is also the path used when playback loops.
                if (mLeftMediaCodec != null) {
                    mLeftMediaCodec.stop();
                    mLeftMediaCodec.release();
                }

                if (mRightMediaCodec != null) {
                    mRightMediaCodec.stop();
                    mRightMediaCodec.release();
                }

                if (mLeftFrameQueue != null) {
                    mLeftFrameQueue.clear();
                    mLeftFrameQueue = null;
                }

                if (mRightFrameQueue != null) {
                    mRightFrameQueue.clear();
                    mRightFrameQueue = null;
                }

                try {
                    Log.i(TAG, "prepareDecoder");
                    // Every playback flag and the clock are reset, so the next run starts unpaused
                    // from its first frame.
                    mIsDecodeStop = false;
                    leftEndFlag = false;
                    rightEndFlag = false;
                    mIsPause = false;
                    pausing = false;
                    startTime = -1;
                    pauseTime = 0;

                    mLeftFrameQueue = new LinkedList<>();
                    mRightFrameQueue = new LinkedList<>();

                    // Only the first video track is selected. Each decoder renders into a Surface
                    // wrapping its SurfaceTexture, so decoded frames reach the GL textures without
                    // copying through app buffers.
                    for (int i = 0; i < mLeftExtractor.getTrackCount(); i++) {
                        MediaFormat format = mLeftExtractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);

                        if (mime != null && mime.startsWith("video/")) {
                            mLeftExtractor.selectTrack(i);
                            Surface surface = new Surface(mLeftSurfaceTexture);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // With frame dropping turned off, the codec does not discard
                                // rendered frames when the surface is not consumed fast enough.
                                format.setInteger(MediaFormat.KEY_ALLOW_FRAME_DROP, 0);
                            }
                            mLeftMediaCodec = MediaCodec.createDecoderByType(mime);
                            mLeftMediaCodec.configure(format, surface, null, 0);
                            surface.release();
                            break;
                        }
                    }

                    for (int i = 0; i < mRightExtractor.getTrackCount(); i++) {
                        MediaFormat format = mRightExtractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);

                        if (mime != null && mime.startsWith("video/")) {
                            mRightExtractor.selectTrack(i);
                            Surface surface = new Surface(mRightSurfaceTexture);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                format.setInteger(MediaFormat.KEY_ALLOW_FRAME_DROP, 0);
                            }
                            mRightMediaCodec = MediaCodec.createDecoderByType(mime);
                            mRightMediaCodec.configure(format, surface, null, 0);
                            surface.release();
                            break;
                        }
                    }

                    // Any exception here, for example when a file has no video track, is caught
                    // below and logged, and no decode message is sent, so the loop does not start.
                    mLeftMediaCodec.start();
                    mRightMediaCodec.start();

                    // Notify the decoder to start decoding
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Log.e(TAG, "mediacodec exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the decode loop. Each message 0 is one step, and a step ends either by sending the
     * next message itself or by leaving onDrawFrame to send it after both frames have been shown.
     */
    private void createDecodeHandler() {
        Log.i(TAG, "start decode");
        mHandlerThread = new HandlerThread("DecodeThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Messages can arrive before prepareDecoder has created both codecs or after
                // release has cleared them; such steps are dropped.
                if (mLeftMediaCodec == null || mRightMediaCodec == null) {
                    Log.w(TAG, "mediacodec is null!");
                    return;
                }

                // While paused, the step re-sends itself without decoding, and pauseTime records
                // only the first paused step. E.g. pausing at 5000 ms and resuming at 8000 ms adds
                // 3000 to startTime, so frame timing picks up where it stopped.
                if (mIsPause) {
                    if (!pausing) {
                        pauseTime = System.currentTimeMillis();
                    }
                    pausing = true;
                    sendEmptyMessage(0);
                    return;
                }

                if (startTime == -1) {
                    startTime = System.currentTimeMillis();
                }

                // If paused, count the pause time
                if (pausing) {
                    pausing = false;
                    startTime += (System.currentTimeMillis() - pauseTime);
                }

                // Each decoder gets at most one input buffer per step, if one frees up within 10
                // ms; a negative sample size means the extractor is past the last sample, so an
                // empty end-of-stream buffer is queued instead.
                int leftInputIndex = mLeftMediaCodec.dequeueInputBuffer(TIMEOUT_US);
                int rightInputIndex = mRightMediaCodec.dequeueInputBuffer(TIMEOUT_US);
                if (leftInputIndex >= 0) {
                    ByteBuffer buffer = mLeftMediaCodec.getInputBuffer(leftInputIndex);
                    int sampleSize = mLeftExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        mLeftMediaCodec.queueInputBuffer(leftInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        mLeftMediaCodec.queueInputBuffer(leftInputIndex, 0, sampleSize, mLeftExtractor.getSampleTime(), 0);
                        mLeftExtractor.advance();
                    }
                }

                if (rightInputIndex >= 0) {
                    ByteBuffer buffer = mRightMediaCodec.getInputBuffer(rightInputIndex);
                    int sampleSize = mRightExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        mRightMediaCodec.queueInputBuffer(rightInputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        mRightMediaCodec.queueInputBuffer(rightInputIndex, 0, sampleSize, mRightExtractor.getSampleTime(), 0);
                        mRightExtractor.advance();
                    }
                }

                // Dequeue output only when no input buffer was available, except on newer SDKs where it is always done
                if ((leftInputIndex >= 0 || rightInputIndex >= 0) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                    sendEmptyMessage(0);
                    return;
                }

                MediaCodec.BufferInfo leftBufferInfo = new MediaCodec.BufferInfo();
                int leftOutputIndex = mLeftMediaCodec.dequeueOutputBuffer(leftBufferInfo, TIMEOUT_US);

                MediaCodec.BufferInfo rightBufferInfo = new MediaCodec.BufferInfo();
                int rightOutputIndex = mRightMediaCodec.dequeueOutputBuffer(rightBufferInfo, TIMEOUT_US);

                // Put the frames decoded by the decoder into the cache queue
                if (leftOutputIndex >= 0) {
                    mLeftFrameQueue.offer(new Pair<>(leftOutputIndex, leftBufferInfo));
                }

                if (rightOutputIndex >= 0) {
                    mRightFrameQueue.offer(new Pair<>(rightOutputIndex, rightBufferInfo));
                }

                // Only when both cache queues have frames, the comparison and rendering logic will be entered
                if (mLeftFrameQueue.isEmpty() || mRightFrameQueue.isEmpty() || mIsDecodeStop) {
                    // If either decoder does not have an output buffer, retry
                    if (leftOutputIndex < 0 || rightOutputIndex < 0) {
                        sendEmptyMessage(0);
                    }
                    return;
                }

                // Elapsed playback time in ms, with pauses excluded through the startTime shift.
                long realTime = System.currentTimeMillis() - startTime;
                Pair<Integer, MediaCodec.BufferInfo> leftData = mLeftFrameQueue.poll();
                Pair<Integer, MediaCodec.BufferInfo> rightData = mRightFrameQueue.poll();

                // Theoretically the pts should be the same, but sometimes they differ
                if (leftData.second.presentationTimeUs != rightData.second.presentationTimeUs) {
                    Log.w(TAG, "frame not parellel");
                }

                // The target time is the mean of both timestamps in ms; e.g. 1 000 000 µs and 1
                // 033 000 µs give 1016 ms, and with 1000 ms elapsed the thread sleeps 16 ms.
                long presentTimeMs = (leftData.second.presentationTimeUs + rightData.second.presentationTimeUs) / 2 / 1000;
                if (presentTimeMs > realTime) {
                    try {
                        Thread.sleep(presentTimeMs - realTime);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "mediacodec exception:" + e.getMessage());
                    }
                }

                // Render only when both SurfaceTextures are ready
                if (mLeftSurfaceTexture != null && mRightSurfaceTexture != null) {
                    // Release the output buffers to their surfaces for rendering
                    mLeftMediaCodec.releaseOutputBuffer(leftData.first, leftData.second.presentationTimeUs);
                    mRightMediaCodec.releaseOutputBuffer(rightData.first, rightData.second.presentationTimeUs);
                }

                // End of stream is read from the frame being shown, so each flag is set only once
                // that decoder's last buffer has been dequeued.
                if ((leftData.second.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.i(TAG, "left end");
                    leftEndFlag = true;
                }

                if ((rightData.second.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.i(TAG, "right end");
                    rightEndFlag = true;
                }

                // Read to the end of both videos
                if (leftEndFlag && rightEndFlag) {
                    Log.i(TAG, "replay: left = " + mLeftFrameQueue.size() + ", right = " + mRightFrameQueue.size());
                    mLeftExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    mRightExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    mHandler.removeCallbacksAndMessages(null);
                    // Recreate the decoders to replay from the start. prepareDecoder sends the
                    // first step itself.
                    prepareDecoder();
                    listener.reset();
                    return;
                }

                // When both decoders produced output, the step does not reschedule itself; the
                // next step comes from onDrawFrame after the pair has been latched, which paces
                // decoding to the display.
                if (leftOutputIndex < 0 || rightOutputIndex < 0) { // Keep polling while either decoder has no output
                    sendEmptyMessage(0);
                }
            }
        };
    }

    /**
     * Runs on the GL thread with a new context. It creates the drawer and both offscreen passes,
     * creates the OES textures (sized to the frame) and their SurfaceTextures if they do not exist
     * yet, then queues decoder setup, which needs those SurfaceTextures.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "onSurfaceCreated()");
        mCompareTexDrawer = new CompareTexDrawer();
        try {
            mCompareTexDrawer.createOnGLThread(mContext);
        } catch (IOException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }

        mLeftRenderPass = new OffScreenRenderPass();
        mRightRenderPass = new OffScreenRenderPass();

        if (mLeftInputTexture == null) {
            // Create external texture for left decoder
            mLeftInputTexture =
                    new Texture(false, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, mFrameWidth, mFrameHeight);
        }

        if (mRightInputTexture == null) {
            // Create external texture for right decoder
            mRightInputTexture =
                    new Texture(false, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, mFrameWidth, mFrameHeight);
        }

        if (mLeftSurfaceTexture == null) {
            mLeftSurfaceTexture = new SurfaceTexture(mLeftInputTexture.getTextureId());
            // Both SurfaceTextures share one listener, so it can detect when each side has a new
            // frame.
            mLeftSurfaceTexture.setOnFrameAvailableListener(listener);
        }

        if (mRightSurfaceTexture == null) {
            mRightSurfaceTexture = new SurfaceTexture(mRightInputTexture.getTextureId());
            mRightSurfaceTexture.setOnFrameAvailableListener(listener);
        }

        prepareDecoder();
    }

    /**
     * Both offscreen passes are sized to the new surface and produce 2D textures using the shader
     * at that asset path; the drawer is told the same size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "onSurfaceChanged: " + width + "x" + height);

        if (mLeftRenderPass != null) {
            mLeftRenderPass.init(GLES20.GL_TEXTURE_2D, width, height, "shaders/videoTexOES.frag");
        }

        if (mRightRenderPass != null) {
            mRightRenderPass.init(GLES20.GL_TEXTURE_2D, width, height, "shaders/videoTexOES.frag");
        }

        if (mCompareTexDrawer != null) {
            mCompareTexDrawer.onSurfaceChanged(width, height);
        }
    }

    /**
     * Runs for every GL frame. It redraws the last latched images and, when both surfaces have a
     * new frame, latches them first and lets the decoder continue.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (mCompareTexDrawer == null) {
            Log.w(TAG, "mCompareTexDrawer is null!");
            return;
        }

        if (mLeftSurfaceTexture == null || mRightSurfaceTexture == null) {
            Log.w(TAG, "SurfaceTexture is null!");
            return;
        }

        if (mHandler == null) {
            Log.w(TAG, "mHandler is null");
            return;
        }

        // A negative timestamp is treated as no frame yet on that surface, so nothing is drawn.
        if (mLeftSurfaceTexture.getTimestamp() < 0) {
            Log.e(TAG, "mLeftSurfaceTexture is not ready");
            return;
        }
        if (mRightSurfaceTexture.getTimestamp() < 0) {
            Log.e(TAG, "mRightSurfaceTexture is not ready");
            return;
        }

        // updateTexImage must run on the thread holding the GL context that owns the texture,
        // which is why latching happens here and not on the decode thread.
        if (updateTexture) {
            updateTexture = false;
            mLeftSurfaceTexture.updateTexImage();
            mRightSurfaceTexture.updateTexImage();
             // Execute the next decode
            mHandler.sendEmptyMessage(0);
        }

        // update image
        float[] leftSTMatrix = new float[16];
        // The transform matrix maps texture coordinates for the latched image and goes to the pass
        // that turns the external texture into a 2D one.
        mLeftSurfaceTexture.getTransformMatrix(leftSTMatrix);
        int leftTex = mLeftRenderPass.render(mLeftInputTexture.getTextureId(), GLES11Ext.GL_TEXTURE_EXTERNAL_OES, leftSTMatrix);

        float[] rightSTMatrix = new float[16];
        mRightSurfaceTexture.getTransformMatrix(rightSTMatrix);
        int rightTex = mRightRenderPass.render(mRightInputTexture.getTextureId(), GLES11Ext.GL_TEXTURE_EXTERNAL_OES, rightSTMatrix);

        // The drawer combines both converted textures, splitting them at the line position set
        // from the drag handler.
        mCompareTexDrawer.draw(leftTex, rightTex);
    }

    /**
     * Posted to the decode thread so it runs between decode steps, never during one. It marks
     * decoding stopped and frees GL objects, textures, queues, codecs and extractors in that
     * order, nulling each so later steps see them gone.
     */
    public void release() {
        Log.d(TAG, "release.run()");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "release.run()");
                if (mGLSurfaceView != null) {
                    mGLSurfaceView.onPause();
                }

                if (mCompareTexDrawer != null) {
                    mCompareTexDrawer.release();
                    mCompareTexDrawer = null;
                }

                if (mLeftRenderPass != null) {
                    mLeftRenderPass .release();
                    mLeftRenderPass = null;
                }

                if (mRightRenderPass != null) {
                    mRightRenderPass .release();
                    mRightRenderPass = null;
                }

                mIsDecodeStop = true;

                if (mLeftInputTexture != null) {
                    mLeftInputTexture.release();
                    mLeftInputTexture = null;
                }

                if (mRightInputTexture != null) {
                    mRightInputTexture.release();
                    mRightInputTexture = null;
                }

                if (mLeftSurfaceTexture != null) {
                    mLeftSurfaceTexture.release();
                    mLeftSurfaceTexture = null;
                }

                if (mRightSurfaceTexture != null) {
                    mRightSurfaceTexture.release();
                    mRightSurfaceTexture = null;
                }

                if (mLeftFrameQueue != null) {
                    mLeftFrameQueue.clear();
                    mLeftFrameQueue = null;
                }

                if (mRightFrameQueue != null) {
                    mRightFrameQueue.clear();
                    mRightFrameQueue = null;
                }

                // Each codec is reset before stop and release, which returns it to the
                // uninitialized state first.
                if (mLeftMediaCodec != null) {
                    mLeftMediaCodec.reset();
                    mLeftMediaCodec.stop();
                    mLeftMediaCodec.release();
                    mLeftMediaCodec = null;
                }

                if (mRightMediaCodec != null) {
                    mRightMediaCodec.reset();
                    mRightMediaCodec.stop();
                    mRightMediaCodec.release();
                    mRightMediaCodec = null;
                }

                if (mLeftExtractor != null) {
                    mLeftExtractor.release();
                    mLeftExtractor = null;
                }

                if (mRightExtractor != null) {
                    mRightExtractor.release();
                    mRightExtractor = null;
                }
            }
        });
    }

    /**
     * The GL view is detached first, then release is queued, then the thread quit is queued behind
     * it, so cleanup runs before the looper stops; quitSafely lets messages that are already due
     * finish.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView");
        if (mFrameLayout != null) {
            mFrameLayout.removeView(mGLSurfaceView);
        }

        release();

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mHandlerThread != null) {
                        mHandlerThread.quitSafely();
                    }
                }
            });
        }
        // Clearing the reference makes onDrawFrame and prepareDecoder return early from now on.
        mHandler = null;
    }

    /**
     * Fits the frame aspect ratio into a box: if the box is relatively wider, height fills and
     * width scales; otherwise width fills and height scales. Both results are then rounded down to
     * even numbers.
     */
    private void calculateOutputResolution(int screenWidth, int screenHeight, int viewWidth, int viewHeight) {
        double frameAspectRatio = 1.0 * viewWidth / viewHeight;
        if (1.0 * screenWidth / screenHeight > frameAspectRatio) {
            mOutputWidth = (int)(screenHeight * frameAspectRatio);
            mOutputHeight = screenHeight;
        } else {
            mOutputWidth = screenWidth;
            mOutputHeight = (int) (screenWidth / frameAspectRatio);
        }
        // Both width and height must be even numbers
        mOutputWidth = mOutputWidth / 2 * 2;
        mOutputHeight = mOutputHeight / 2 * 2;
        Log.i(TAG, "outputWidth = " + mOutputWidth + ", outputHeight = " + mOutputHeight);
    }

    /**
     * Collects one frame-available signal from each surface; when both are seen it raises
     * updateTexture and clears its own flags. It is synchronized because the callbacks and reset
     * can come from different threads.
     */
    class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
        private volatile boolean isLeftReady = false;
        private volatile boolean isRightReady = false;

        @Override
        synchronized public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (surfaceTexture == mLeftSurfaceTexture) {
                isLeftReady = true;
            } else {
                isRightReady = true;
            }
            if (isLeftReady && isRightReady) {
                updateTexture = true;
                isLeftReady = false;
                isRightReady = false;
            }
        }
        /**
         * Drops pending signals so a frame from before a replay cannot trigger a latch.
         */
        synchronized public void reset() {
            updateTexture = false;
            isLeftReady = false;
            isRightReady = false;
        }
    }

    /**
     * Reads resolution and, if asked, bitrate from container metadata, writes them to the text
     * views and stores the frame size. The retriever is released in every case, and failures are
     * only logged.
     */
    private void extractAndDisplayBitrateAndResolution(final String inputFilePath,
                                               TextView resolutionTV, TextView bitrateTV,
                                               boolean checkBitrate) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputFilePath);

            // get resolution
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (widthStr != null && heightStr != null) {
                int frameWidth = Integer.parseInt(widthStr);
                int frameHeight = Integer.parseInt(heightStr);
                mFrameWidth = frameWidth;
                mFrameHeight = frameHeight;
                resolutionTV.setText(frameWidth + "x" + frameHeight);
            }

            // get bitrate
            if (checkBitrate) {
                final String bitrateStr = VideoUtils.getBitrate(retriever, inputFilePath);
                if (!TextUtils.isEmpty(bitrateStr)) {
                    // Integer division truncates to two decimals: 2 345 678 gives 2345, then 234,
                    // then 2.34 Mbps.
                    float Mbps = Integer.parseInt(bitrateStr) / 1000 / 10 / 100.0f;
                    bitrateTV.setText(Mbps + "Mbps");
                }
            } else {
                // Without the bitrate check the view is hidden rather than left empty.
                bitrateTV.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("BitrateExtractor", "Error extracting bitrate", e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e("BitrateExtractor", "Error releasing MediaMetadataRetriever", e);
            }
        }
    }

    /**
     * Centres the icon in the container, centres the line horizontally and passes the matching
     * position to the drawer; it needs laid-out sizes, which is why callers post it.
     */
    private void initCompareToolPos() {
        float halfScreenWidth = mFrameLayout.getWidth() / 2.0f;
        float halfScreenHeight = mFrameLayout.getHeight() / 2.0f;
        float leftTopX, leftTopY;

        // Center the icon in the video view
        leftTopX = halfScreenWidth - mIcon.getWidth() / 2.0f;
        leftTopY = halfScreenHeight - mIcon.getHeight() / 2.0f;

        mIcon.setTranslationX(leftTopX);
        mIcon.setTranslationY(leftTopY);

        Log.i(TAG, "icon x = " + mIcon.getX() + ", y = " + mIcon.getY());

        // The line uses the same horizontal centre, so it sits under the icon's midpoint.
        mLine.setTranslationX(mFrameLayout.getWidth() / 2.0f - mLine.getWidth() / 2.0f);
        // Keep the line and icon above the video view
        mLine.bringToFront();
        mIcon.bringToFront();

        float lineDiffWidth = (mIcon.getWidth() / 2.0f) - (mLine.getWidth() / 2.0f);

        // The drawer exists only once the GL surface has been created.
        if (mCompareTexDrawer != null) {
            mCompareTexDrawer.setLinePos(leftTopX + lineDiffWidth, leftTopY);
        }
    }
}
