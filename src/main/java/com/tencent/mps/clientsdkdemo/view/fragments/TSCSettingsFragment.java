/*
 * Settings screen for transcoding one input video, with an added button that hands the work to
 * VideoTransCoder. The input path comes from the arguments and is shown in the video info
 * preference. The first click creates the transcoder, and each click calls processVideo on it.
 * When the transcoder reports completion, its info goes into mData and the fragment finishes.
 * onDestroy posts mData under the settings request key, and it is empty if no run completed.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.tsc.VideoTransCoder;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerFragment;
import com.tencent.mps.clientsdkdemo.view.preference.VideoInfoPreference;
import com.tencent.mps.clientsdkdemo.view.widget.OnProgressDialogListener;

import java.util.Objects;

public class TSCSettingsFragment extends BasePreferenceFragmentCompat  {
    private static final String TAG = "TSCSettingsFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setupProcessButton(inflater, v);
        return v;
    }

    private View button;
    private void setupProcessButton(LayoutInflater inflater, View v) {
        // With a non-null root, inflate attaches the button layout to the preference root and
        // returns it, so the lookup finds the button inside the screen.
        ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.transcode_video_button_layout, (ViewGroup) v);
        button = containerView.findViewById(R.id.process_video);
        button.setOnClickListener(view -> startProcessVideo());
    }

    private String mInputVideo;
    private VideoTransCoder videoTransCoder;
    private final Bundle mData = new Bundle();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.fragment_transcode, rootKey);

        // Without arguments the input path is an empty string.
        mInputVideo = getArguments() != null ? getArguments().getString(VideoPlayerFragment.ARG_VIDEO_URI) : "";

        // Throws if fragment_transcode has no video info preference under this key.
        VideoInfoPreference videoInfoPreference = findPreference(getResources().getString(R.string.pref_key_video_info_tsc));
        Objects.requireNonNull(videoInfoPreference).setVideoFilePath(mInputVideo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            Log.e(TAG, "onDestroy() fragmentManager=null");
            return;
        }
        // Posted on every destroy; when the transcoder never completed, the bundle is empty.
        manager.setFragmentResult(VideoPlayerFragment.SETTING_REQUEST_KEY, mData);
    }

    public void startProcessVideo() {
        // The transcoder is built once, on the first click, and reused, so it keeps the input path
        // and callbacks it was given then.
        if (videoTransCoder == null) {
            videoTransCoder = new VideoTransCoder(requireActivity(), info -> {
                Log.d(TAG, "onSettingCompleted() info:" + info);
                mData.putParcelable(VideoPlayerFragment.SETTING_DATA_KEY, info);
                finishFragment();
            }, new OnProgressDialogListener() {
                @Override
                public void onShow() {
                    // Hides the button while the transcoder's progress dialog is shown and
                    // restores it on dismiss; the null check covers a missing view.
                    if (button != null) {
                        button.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onDismiss() {
                    if (button != null) {
                        button.setVisibility(View.VISIBLE);
                    }
                }
            }, mInputVideo);
        }

        videoTransCoder.processVideo();
    }
}
