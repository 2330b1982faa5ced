package com.tencent.mps.clientsdkdemo.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Reads a video's resolution and bitrate through MediaMetadataRetriever.
 */
public class VideoUtils {
    private static final String TAG = "VideoUtils";

    public static class VideoInfo {
        private final String fileName;
        private final String resolution;
        private final String bitrate;

        public VideoInfo(String fileName, String resolution, String bitrate) {
            this.fileName = fileName;
            this.resolution = resolution;
            this.bitrate = bitrate;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * Width x height, such as 640x360, or empty when unknown.
         */
        public String getResolution() {
            return resolution;
        }

        /**
         * Bitrate in kbps, such as 512kbps, or empty when unknown.
         */
        public String getBitrate() {
            return bitrate;
        }
    }

    /**
     * The bitrate in bits per second, as a decimal string. When the container does not state it,
     * it is worked out from the file size and the duration. Empty when neither is known.
     */
    public static String getBitrate(MediaMetadataRetriever retriever, String path) {
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (!TextUtils.isEmpty(bitrate)) {
            return bitrate;
        }
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        File file = new File(path);
        if (TextUtils.isEmpty(duration) || !file.isFile()) {
            return "";
        }
        try {
            long durationMs = Long.parseLong(duration);
            if (durationMs <= 0) {
                return "";
            }
            return String.valueOf(file.length() * 8 * 1000 / durationMs);
        } catch (NumberFormatException e) {
            Log.w(TAG, "getBitrate() bad duration: " + duration);
            return "";
        }
    }

    /**
     * Reads the file name, resolution and bitrate of a video path or content Uri string. Values
     * that can't be read are empty.
     */
    public static VideoInfo getVideoInfo(Context context, String path) {
        String resolution = "";
        String bitrate = "";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("content://")) {
                retriever.setDataSource(context, Uri.parse(path));
            } else {
                retriever.setDataSource(path);
            }
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width != null && height != null) {
                resolution = width + "x" + height;
            }
            String bps = getBitrate(retriever, path);
            if (!TextUtils.isEmpty(bps)) {
                bitrate = Long.parseLong(bps) / 1000 + "kbps";
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getVideoInfo() " + path + " failed: " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "getVideoInfo() release failed: " + e.getMessage());
            }
        }
        String fileName = path.startsWith("content://")
                ? Uri.parse(path).getLastPathSegment() : new File(path).getName();
        return new VideoInfo(fileName, resolution, bitrate);
    }
}
