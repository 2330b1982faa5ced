/*
 * Player screen that compares an original video with a transcoded one. It supplies the transcode
 * settings fragment, the two pane titles and the built-in video list. When a built-in item is
 * picked, it copies that item's two files to storage in a background task and then plays them side
 * by side. Its lifecycle overrides only call super and log.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.BuildInMedia;
import com.tencent.mps.clientsdkdemo.utils.FileUtils;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerFragment;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerInfo;

import java.util.List;

public class TSCFragment extends VideoPlayerFragment {
    private static final String TAG = "TSCFragment";

    @Override
    public Fragment onCreateSettingFragment(@Nullable Bundle arguments) {
        // The arguments are ignored here; TSCSettingsFragment reads the video URI from its own
        // arguments.
        return new TSCSettingsFragment();
    }

    @Override
    public Pair<String, String> getVideoTitle(Context context) {
        // A null context falls back to the parent's titles; otherwise the titles are the original
        // and transcoded labels from resources.
        if (context == null) {
            return super.getVideoTitle(context);
        }
        String strVideoTitleA = context.getResources().getString(R.string.original_video);
        String strVideoTitleB = context.getResources().getString(R.string.transcoded_video);

        return new Pair<>(strVideoTitleA, strVideoTitleB);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    protected List<BuildInMedia.Info> buildInVideoList() {
        return BuildInMedia.sTSC_VIDEO_LIST;
    }

    @Override
    public void onInternalFileSelected(BuildInMedia.Info info) {
        Log.i(TAG, "onInternalFileSelected info:" + info);

        // Titles are resolved on the calling thread, before the copy task starts, using the
        // activity as context.
        Pair<String, String> titles = getVideoTitle(getActivity());
        String leftVideoTitle = titles.first;
        String rightVideoTitle = titles.second;

        mThreadUtil.executeAsyncTaskWithResult(() -> {
            // Items in sTSC_VIDEO_LIST carry a Pair of paths in data, first the video and second
            // its reference; the unchecked cast fails here for any other data.
            final Pair<String, String> paths = (Pair<String, String>) info.data;
            String videoUrl = FileUtils.copyFileToSdcard(getContext(), paths.first);
            String referenceVideoUrl = FileUtils.copyFileToSdcard(getContext(), paths.second);
            Log.d(TAG, "copy file " + paths.first + " to " + videoUrl);
            Log.d(TAG, "copy file " + paths.second + " to " + referenceVideoUrl);
            return new Pair<>(videoUrl, referenceVideoUrl);
        }, copiedPaths ->  {
            // The first copied path serves as both the original URI and the left pane, and the
            // second path feeds the right pane.
            VideoPlayerInfo playerInfo = new VideoPlayerInfo(
                    copiedPaths.first,
                    copiedPaths.first,
                    leftVideoTitle,
                    copiedPaths.second,
                    rightVideoTitle,
                    shouldShowBitRate()
            );
            setAndPlay(playerInfo);
        });
    }

    @Override
    public boolean shouldShowBitRate() {
        return true;
    }
}
