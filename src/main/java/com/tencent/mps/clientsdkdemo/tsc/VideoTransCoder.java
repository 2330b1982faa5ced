package com.tencent.mps.clientsdkdemo.tsc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.CheckUtils;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerInfo;
import com.tencent.mps.clientsdkdemo.view.preference.EditTextPreferenceDialogFragmentCompat;
import com.tencent.mps.clientsdkdemo.view.widget.OnProgressDialogListener;
import com.tencent.mps.clientsdkdemo.view.widget.ThreadSafeProgressDialog;
import com.tencent.mps.clientsdkdemo.view.widget.ThreadSafeSimpleDialog;
import com.tencent.mps.tsc_media.TscTranscode;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Transcodes the input video with the settings of res/xml/fragment_transcode. The settings are read
 * and checked when processVideo() is called; the transcode itself runs on a worker thread behind a
 * progress dialog. On success the original and the transcoded file are handed back for comparison.
 */
public class VideoTransCoder {
    private static final String TAG = "VideoTransCoder";

    // 替换为你的 AppId
    private final long mAppId = 0L;

    // 替换为你的 AuthId
    private final long mAuthId = 0L;

    private final Activity mActivity;
    private final OnSettingCompletedListener mListener;
    private final String mInputVideo;
    private final ThreadSafeProgressDialog mProgressDialog;
    private final ThreadSafeSimpleDialog mConfirmDialog;

    /**
     * Called on the main thread with the original/transcoded pair once a transcode succeeds.
     */
    public interface OnSettingCompletedListener {
        void onSettingCompleted(VideoPlayerInfo info);
    }

    /**
     * Must be created on the main thread, because the progress dialog is built here.
     */
    public VideoTransCoder(Activity activity, OnSettingCompletedListener listener,
                           OnProgressDialogListener progressDialogListener, String inputVideo) {
        mActivity = activity;
        mListener = listener;
        mInputVideo = inputVideo;
        mProgressDialog = new ThreadSafeProgressDialog(activity);
        mProgressDialog.setOnProgressDialogListener(progressDialogListener);
        mConfirmDialog = new ThreadSafeSimpleDialog(activity);
    }

    public void processVideo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Invalid settings are named and nothing is transcoded.
        int bitrate = parseBitrate(getString(prefs, R.string.pref_key_bitrate));
        if (bitrate <= 0) {
            showError(mActivity.getString(R.string.bitrate_invalid));
            return;
        }
        int maxWidthHeight = parseMaxWidthHeight(getString(prefs, R.string.pref_key_max_width_height));
        if (maxWidthHeight < 0) {
            showError(mActivity.getString(R.string.max_width_height_invalid));
            return;
        }

        int codec = mActivity.getString(R.string.h265).equals(getString(prefs, R.string.pref_key_codec_type))
                ? TscTranscode.CODEC_H265 : TscTranscode.CODEC_H264;
        int fps = parseInt(getString(prefs, R.string.pref_key_fps));
        int gop = parseInt(getString(prefs, R.string.pref_key_gop));
        boolean hwDec = prefs.getBoolean(mActivity.getString(R.string.pref_key_hw_dec), true);
        boolean hwEnc = prefs.getBoolean(mActivity.getString(R.string.pref_key_hw_enc), true);
        int[] size = getOutputSize(maxWidthHeight);
        final String outputVideo = getOutputPath();

        final TscTranscode transcoder = new TscTranscode();
        try {
            // Throws when the SDK's native libraries could not be loaded.
            transcoder.create();
        } catch (RuntimeException e) {
            Log.e(TAG, "create transcoder failed", e);
            showError(e.getMessage());
            return;
        }
        transcoder.setAuth(mAppId, mAuthId);
        transcoder.setHardwareAccelerated(hwDec, hwEnc);
        transcoder.configVideo2(size[0], size[1], codec, bitrate, fps, gop, false);
        transcoder.SetVideoEncParams(buildVideoEncParams(prefs));
        // The SDK reports progress from 0 to 1, on the transcoding thread.
        transcoder.setProgressCb(progress -> {
            int percent = (int) (progress * 100);
            mProgressDialog.updateProgress(percent, percent + "%");
        });

        mProgressDialog.show(mActivity.getString(R.string.transcoding));
        mProgressDialog.updateProgress(0, "0%");

        new Thread(() -> {
            try {
                transcoder.transcode(mInputVideo, outputVideo);
                Log.i(TAG, "transcode done: " + outputVideo);
                mProgressDialog.dismiss();
                mActivity.runOnUiThread(() -> mListener.onSettingCompleted(new VideoPlayerInfo(
                        mInputVideo,
                        mInputVideo,
                        mActivity.getString(R.string.original_video),
                        outputVideo,
                        mActivity.getString(R.string.transcoded_video),
                        true)));
            } catch (RuntimeException e) {
                // The SDK's error message, such as a refused licence, is shown as it is.
                Log.e(TAG, "transcode failed", e);
                mProgressDialog.dismiss();
                showError(e.getMessage());
            } finally {
                transcoder.release();
            }
        }, TAG).start();
    }

    private void showError(String message) {
        mConfirmDialog.showDialog(message, "OK", null);
    }

    private String getString(SharedPreferences prefs, int keyRes) {
        return prefs.getString(mActivity.getString(keyRes), "");
    }

    /**
     * "2M" is 2000000 and "800k" is 800000 bits per second; a plain number is taken in bits per
     * second. Returns -1 for anything else, for zero and for values beyond an int.
     */
    private static int parseBitrate(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        double unit = 1;
        char suffix = value.charAt(value.length() - 1);
        if (suffix == 'k' || suffix == 'K') {
            unit = 1000;
        } else if (suffix == 'm' || suffix == 'M') {
            unit = 1000 * 1000;
        }
        String number = unit == 1 ? value : value.substring(0, value.length() - 1);
        if (!CheckUtils.isPositiveNumber(number)) {
            return -1;
        }
        double bitrate = Double.parseDouble(number) * unit;
        return bitrate >= 1 && bitrate <= Integer.MAX_VALUE ? (int) bitrate : -1;
    }

    /**
     * Empty gives 0, which keeps the source size. Returns -1 unless the value is a whole number of
     * pixels above zero.
     */
    private static int parseMaxWidthHeight(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        if (!CheckUtils.isPositiveInteger(value)) {
            return -1;
        }
        try {
            int maxWidthHeight = Integer.parseInt(value);
            return maxWidthHeight > 0 ? maxWidthHeight : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 0, the SDK's default, when the value is not a whole number.
     */
    private static int parseInt(String value) {
        try {
            return CheckUtils.isPositiveInteger(value) ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The source size scaled so that its longer side is at most maxWidthHeight, rounded to even
     * numbers for the encoder. 0x0 keeps the source size: no limit, or a size that can't be read.
     */
    private int[] getOutputSize(int maxWidthHeight) {
        int[] size = new int[]{0, 0};
        if (maxWidthHeight <= 0) {
            return size;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mInputVideo);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            float scale = Math.min(1f, maxWidthHeight / (float) Math.max(width, height));
            size[0] = Math.round(width * scale / 2) * 2;
            size[1] = Math.round(height * scale / 2) * 2;
        } catch (RuntimeException e) {
            Log.w(TAG, "getOutputSize() can't read the video size: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.w(TAG, "getOutputSize() release failed", e);
            }
        }
        return size;
    }

    /**
     * <external files dir>/transcode/<input name>_transcoded.mp4
     */
    private String getOutputPath() {
        File dir = new File(mActivity.getExternalFilesDir(null), "transcode");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "getOutputPath() can't create " + dir);
        }
        String name = new File(String.valueOf(mInputVideo)).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return new File(dir, name + "_transcoded.mp4").getPath();
    }

    /**
     * Preset, threads, CRF mode, colour-space pass-through and the extra key=value parameters, as
     * the JSON that TscTranscode.SetVideoEncParams takes.
     */
    private String buildVideoEncParams(SharedPreferences prefs) {
        JSONObject json = new JSONObject();
        try {
            json.put("preset", getString(prefs, R.string.pref_key_preset));
            json.put("threads", parseInt(getString(prefs, R.string.pref_key_encoding_thread_count)));
            json.put("crf_mode", prefs.getBoolean(mActivity.getString(R.string.pref_key_crf_mode), false));
            json.put("pass_through_color_space",
                    prefs.getBoolean(mActivity.getString(R.string.pref_key_color_space), false));
            String extParams = getString(prefs, R.string.pref_key_ext_params);
            if (EditTextPreferenceDialogFragmentCompat.isValidExtParams(extParams)) {
                for (String pair : extParams.split(",")) {
                    String[] keyValue = pair.split("=", 2);
                    json.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "buildVideoEncParams() failed", e);
        }
        return json.toString();
    }
}
