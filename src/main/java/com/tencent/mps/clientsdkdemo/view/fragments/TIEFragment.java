/*
 * Plays videos for this feature by supplying a built-in media list and a settings screen to the
 * base player. Picking a built-in entry copies its main video and two comparison videos to storage
 * on a background task, then builds a player description from the copied paths and the titles and
 * starts playback.
 */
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
 * Video player screen whose built-in media list is sSR_VIDEO_LIST.
 */
public class TIEFragment extends VideoPlayerFragment {
    private static final String TAG = "TIEFragment";

    @Override
    public Fragment onCreateSettingFragment(@Nullable Bundle bundle) {
        TIESettingsFragment fragment = new TIESettingsFragment();
        ViewportInfo viewport = getViewport();
        bundle.putInt(TIESettingsFragment.ARG_VIEW_WIDTH, viewport.width);
        bundle.putInt(TIESettingsFragment.ARG_VIEW_HEIGHT, viewport.height);
        return fragment;
    }

    @Override
    protected List<BuildInMedia.Info> buildInVideoList() {
        return BuildInMedia.sSR_VIDEO_LIST;
    }

    @Override
    public void onInternalFileSelected(BuildInMedia.Info info) {
        Log.i(TAG, "onInternalFileSelected info:" + info);

        // Titles are read on the calling thread before the background task, and the callback
        // captures them.
        Pair<String, String> titles = getVideoTitle(getActivity());
        String leftVideoTitle = titles.first;
        String rightVideoTitle = titles.second;

        mThreadUtil.executeAsyncTaskWithResult(() -> {
            // info.data must be a Pair of a video path and a Pair of two compared video paths.
            // Anything else fails this unchecked cast.
            Pair<String, Pair<String, String>> paths = (Pair<String, Pair<String, String>>) info.data;

            // Each of the three copies is made in turn inside the task, and the returned copied
            // paths keep the same nesting as the input pair.
            String videoUrl = FileUtils.copyFileToSdcard(getContext(), paths.first);
            Pair<String, String> comparedVideos = paths.second;
            String leftVideoUrl = FileUtils.copyFileToSdcard(getContext(), comparedVideos.first);
            String rightVideoUrl = FileUtils.copyFileToSdcard(getContext(), comparedVideos.second);
            Log.d(TAG, "copy file " + paths.first + " to " + videoUrl);
            Log.d(TAG, "copy file " + comparedVideos.first + " to " + leftVideoUrl);
            Log.d(TAG, "copy file " + comparedVideos.second + " to " + rightVideoUrl);
            return new Pair<>(videoUrl, new Pair<>(leftVideoUrl, rightVideoUrl));
        }, copiedPaths -> {
            // The second copied video goes in the fourth argument, after the left video's title.
            VideoPlayerInfo player = new VideoPlayerInfo(
                    copiedPaths.first,
                    copiedPaths.second.first,
                    leftVideoTitle,
                    copiedPaths.second.second,
                    rightVideoTitle,
                    shouldShowBitRate());
            // Hands the built description to the base player, which sets it up and starts
            // playback.
            setAndPlay(player);
        });
    }
}
