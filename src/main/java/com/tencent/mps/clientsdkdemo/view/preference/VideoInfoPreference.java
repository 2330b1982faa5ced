/*
 * Preference row describing a chosen video file: its name, resolution and, when known, bitrate.
 * setVideoFilePath stores the path and triggers a rebind. onBindViewHolder then reads the details
 * through VideoUtils.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.VideoUtils;

public class VideoInfoPreference extends androidx.preference.Preference {
    private static final String TAG = "VideoPickerPreference";

    /**
     * Path read by onBindViewHolder; empty or null means no video is chosen.
     */
    private String videoPath;

    public VideoInfoPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_video_file);
    }

    @Override
    protected void onClick() {

    }

    /**
     * Keeps the path in the field for binding and writes it to the default SharedPreferences under
     * this preference's key. apply() writes in the background. notifyChanged() makes the list
     * rebind this row.
     */
    public void setVideoFilePath(String videoPath) {
        this.videoPath = videoPath;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString(getKey(), videoPath);
        editor.apply();
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView textViewResolution = (TextView) holder.findViewById(R.id.resolution);
        TextView textViewBitrate = (TextView) holder.findViewById(R.id.bitrate);
        // With no path both detail lines are hidden and the method returns early, leaving
        // choose_file_text as the layout or a previous bind set it.
        if (TextUtils.isEmpty(videoPath)) {
            textViewResolution.setVisibility(View.GONE);
            textViewBitrate.setVisibility(View.GONE);
            return;
        }

        VideoUtils.VideoInfo info = VideoUtils.getVideoInfo(getContext(), videoPath);

        textViewResolution.setText(String.format("%s%s",
                getContext().getResources().getString(R.string.video_resolution), info.getResolution()));
        textViewResolution.setVisibility(View.VISIBLE);

        String bitrate = info.getBitrate();
        // Bitrate may be empty, so its line is hidden rather than showing only the label.
        if (TextUtils.isEmpty(bitrate)) {
            textViewBitrate.setVisibility(View.GONE);
        } else {
            textViewBitrate.setText(String.format("%s%s",
                    getContext().getResources().getString(R.string.video_bitrate), bitrate));
            textViewBitrate.setVisibility(View.VISIBLE);
        }

        TextView textViewSelectFile = (TextView) holder.findViewById(R.id.choose_file_text);
        textViewSelectFile.setText(info.getFileName());
    }
}
