package com.tencent.mps.clientsdkdemo.view.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tencent.mps.clientsdkdemo.utils.BuildInMedia;
import com.tencent.mps.clientsdkdemo.utils.FileUtils;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerFragment;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerInfo;
import com.tencent.mps.clientsdkdemo.view.common.ViewportInfo;

import java.util.List;

/**
 * Video player screen whose built-in media list is sSRVIDEOLIST.
 */
public class TIEFragment extends VideoPlayerFragment {
    private static final String TAG = "TIEFragment";

    /**
     * The viewport size goes into the caller's bundle, not the fragment's arguments, so the bundle
     * must be non-null.
     */
    @Override
    public Fragment onCreateSettingFragment(@Nullable Bundle bundle) {
        TIESettingsFragment fragment = new TIESettingsFragment();
        ViewportInfo viewport = getViewport();
        bundle.putInt("arg_view_width", viewport.width);
        bundle.putInt("arg_view_height", viewport.height);
        return fragment;
    }

    @Override
    protected List<BuildInMedia.Info> buildInVideoList() {
        return BuildInMedia.sSRVIDEOLIST;
    }

    @Override
    public void onInternalFileSelected(BuildInMedia.Info info) {
        Log.i(TAG, "onInternalFileSelected info:" + info);

        // Titles are read on the calling thread before the copy work starts.
        Pair<String, String> uris = getVideoTitle(getActivity());
        String videoTitle = uris.first;
        String audioTitle = uris.second;

        mThreadUtil.executeAsyncTaskWithResult(() -> {
            // info.data must be a Pair of a video path and a Pair of two audio paths. Anything
            // else fails this unchecked cast.
            Pair<String, Pair<String, String>> res = (Pair<String, Pair<String, String>>) info.data;

            String videoUrl = FileUtils.copyFileToSdcard(getContext(), res.first);
            Pair<String, String> auds = res.second;
            String audioUrl = FileUtils.copyFileToSdcard(getContext(), auds.first);
            String audioRightUrl = FileUtils.copyFileToSdcard(getContext(), auds.second);
            Log.d(TAG, "copy file " + res.first + " to " + videoUrl);
            Log.d(TAG, "copy file " + auds.first + " to " + audioUrl);
            Log.d(TAG, "copy file " + auds.second + " to " + audioRightUrl);
            return new Pair<>(videoUrl, new Pair<>(audioUrl, audioRightUrl));
        }, res -> {
            // The second copied audio goes in the fourth argument, after the video title.
            VideoPlayerInfo player = new VideoPlayerInfo(
                    res.first,
                    res.second.first,
                    videoTitle,
                    res.second.second,
                    audioTitle,
                    shouldShowBitRate());
            setAndPlay(player);
        });
    }
}
