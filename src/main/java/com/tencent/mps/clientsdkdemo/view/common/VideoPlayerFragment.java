/*
 * Lets the user pick a video, plays a left and right pair of videos in a child PlayerFragment, and
 * hands one picked file to a settings fragment that subclasses supply. onCreate restores saved
 * state, listens for the settings result and opens the selection dialog. The dialog calls back
 * either onInternalFileSelected, which copies two built-in files in the background and then plays
 * them, or onExternalFileSelected, which copies one file and opens settings with its path. A
 * VideoPlayerInfo returned by settings is only stored, and onResume plays whatever mVideoInfo
 * holds. startPlay needs onCreateView to have run first, since it uses the title views and
 * mPlayerFragment that onCreateView sets.
 */
package com.tencent.mps.clientsdkdemo.view.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.mps.clientsdkdemo.MainActivity;
import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.BuildInMedia;
import com.tencent.mps.clientsdkdemo.utils.DialogUtils;
import com.tencent.mps.clientsdkdemo.utils.FileUtils;
import com.tencent.mps.clientsdkdemo.utils.FragmentUtil;
import com.tencent.mps.clientsdkdemo.utils.ThreadUtil;
import com.tencent.mps.clientsdkdemo.utils.ToastUtil;

import java.util.List;

/**
 * Subclasses must supply the built-in media list and the settings fragment, and may override
 * shouldShowBitRate.
 */
public abstract class VideoPlayerFragment extends Fragment implements FileSelectionDialogFragment.OnFileSelectedListener {
    /**
     * Key under which navigateToSettingFragment stores the copied video path in the settings
     * fragment's arguments.
     */
    public static final String ARG_VIDEO_URI = "arg_video_uri";
    /**
     * The listener in onCreate reads SETTING_DATA_KEY from results sent under SETTING_REQUEST_KEY
     * on the parent fragment manager.
     */
    public static final String SETTING_REQUEST_KEY = "setting_page_request";
    public static final String SETTING_DATA_KEY = "setting_page_result";
    private static final String TAG = "VideoPlayerFragment";
    @Nullable
    protected VideoPlayerInfo mVideoInfo;
    /**
     * Runs the file copies off the caller's thread and hands their results to a callback; it is
     * released in onDestroy.
     */
    protected final ThreadUtil mThreadUtil = new ThreadUtil();
    /**
     * Set by startPlay and only logged here.
     */
    private boolean mIsPlaying = false;

    private static final String VIDEO_INFO_STATE_KEY = "video_info";
    private static final String VIEW_PORT_INFO_STATE_KEY = "view_port_info";

    private FrameLayout mPlayerLayout;
    private TextView mLeftVideoText;
    private TextView mRightVideoText;
    @Nullable
    private PlayerFragment mPlayerFragment;
    private VideoSelectionDialogFragment mFileSelectionDialog;
    private FileExportDialogFragment mFileExportDialog;
    /**
     * Pixel position and size of the player container, measured after layout; it is passed to the
     * player and restores the portrait size.
     */
    private ViewportInfo mViewportInfo;

    public VideoPlayerFragment() {
        Log.d(TAG, "VideoPlayerFragment()");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() outState:" + outState);
        // Only non-null values are saved, and getParcelable in onCreate returns null for a missing
        // key, so an unset value stays null after recreation.
        if (mVideoInfo != null) {
            outState.putParcelable(VIDEO_INFO_STATE_KEY, mVideoInfo);
        }
        if (mViewportInfo != null) {
            outState.putParcelable(VIEW_PORT_INFO_STATE_KEY, mViewportInfo);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() savedInstanceState:" + savedInstanceState);
        // Restore the fragment's state here
        if (savedInstanceState != null) {
            mVideoInfo = savedInstanceState.getParcelable(VIDEO_INFO_STATE_KEY);
            mViewportInfo = savedInstanceState.getParcelable(VIEW_PORT_INFO_STATE_KEY);
        }

        // Receive the updated video params when the setting page returns
        getParentFragmentManager().setFragmentResultListener(
                SETTING_REQUEST_KEY, this,
                (requestKey, result) -> {
                    // Handle the result here
                    Log.d(TAG, "onFragmentResult() requestKey:" + requestKey + " result:" + result);

                    // A result that carries no VideoPlayerInfo, for example when settings closes
                    // without choosing, falls through to the branches below.
                    Parcelable data = result.getParcelable(SETTING_DATA_KEY);

                    // Use this result
                    if (data instanceof VideoPlayerInfo) {
                        // The info is only stored here; playback starts when onResume calls
                        // setAndPlay.
                        setVideoPlayerInfo((VideoPlayerInfo) data);
                    }
                    // Or leave unchanged content
                    else if (mVideoInfo == null) {
                        // With neither a result nor a current video there is nothing to play, so
                        // the picker is offered again.
                        showSelectVideoDialog();
                    } else {
                        setVideoPlayerInfo(mVideoInfo);
                    }
                });

        // This runs on every onCreate, including after recreation, where findSelectVideoDialog
        // returns the dialog the system restored instead of adding a second one.
        showSelectVideoDialog();
    }

    /**
     * Does not start playback, unlike setAndPlay.
     */
    public void setVideoPlayerInfo(@NonNull VideoPlayerInfo info) {
        mVideoInfo = info;
    }

    public void setAndPlay(@NonNull VideoPlayerInfo info) {
        Log.i(TAG, "VideoPlayerInfo: " + info);
        mVideoInfo = info;
        startPlay();
    }

    /**
     * mVideoInfo must be non-null. The titles are posted to the UI thread, while the player start
     * runs on the calling thread.
     */
    public void startPlay() {
        Log.i(TAG, "startPlay: " + mVideoInfo);
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "startPlay() activity=null");
            return;
        }
        activity.runOnUiThread(() -> {
                    mLeftVideoText.setText(mVideoInfo.leftVideoTitle);
                    mRightVideoText.setText(mVideoInfo.rightVideoTitle);
                });

        mPlayerFragment.start(mVideoInfo.leftVideoFile, mVideoInfo.rightVideoFile, mVideoInfo.showBitRate, mViewportInfo);
        mIsPlaying = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tie_index, container, false);

        mPlayerLayout = view.findViewById(R.id.player_fragment_container);
        mPlayerLayout.post(()->{
            // The runnable runs after the container is laid out, so getWidth and getHeight hold
            // real sizes; mViewportInfo stays null until then. X and Y are truncated to int, so an
            // X of 12.7 becomes 12.
            mViewportInfo = new ViewportInfo((int)mPlayerLayout.getX(), (int)mPlayerLayout.getY(),
                    mPlayerLayout.getWidth(), mPlayerLayout.getHeight());
        });

        // The child kept from an earlier view, for example after returning from the settings page
        // or after recreation, is used again. Only a first view adds a new PlayerFragment.
        mPlayerFragment = (PlayerFragment) getChildFragmentManager().findFragmentById(R.id.player_fragment_container);
        if (mPlayerFragment == null) {
            // Create a FragmentTransaction from the child FragmentManager
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Add PlayerFragment to the player container
            mPlayerFragment = new PlayerFragment();
            // commit() is asynchronous, so the child is not attached yet when this method returns.
            transaction.add(R.id.player_fragment_container, mPlayerFragment);
            // Commit the transaction
            transaction.commit();
        }

        Button replaceVideo = view.findViewById(R.id.replace_video);
        replaceVideo.setOnClickListener((clickedView) -> onReplaceVideo());

        Button resetParams = view.findViewById(R.id.reset_params);
        resetParams.setOnClickListener((clickedView) -> onResetParams());

        mLeftVideoText = view.findViewById(R.id.left_video);
        mRightVideoText = view.findViewById(R.id.right_video);

        // The activity's action bar end button triggers the export dialog while this fragment's
        // view exists.
        MainActivity.setActionBarEndBtnClickListener(getActivity(), (clickedView) -> onSaveVideo());

        return view;
    }

    /**
     * Find an existing instance of VideoSelectionDialogFragment.
     *
     * @return the found instance, or null if one does not exist.
     */
    @Nullable
    private VideoSelectionDialogFragment findSelectVideoDialog() {
        // getFragmentManager returns null when the fragment is not attached. The dialog is shown
        // on the parent manager, which is the same manager, so the tag lookup can find it.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            Log.d(TAG, "findSelectVideoDialog() fragmentManager=null");
            return null;
        }
        // Does the dialog already exist?
        Fragment existingFragment = fragmentManager.findFragmentByTag("FileSelectionDialog");

        if (existingFragment != null) {
            // Assumes any fragment under this tag is a VideoSelectionDialogFragment.
            return (VideoSelectionDialogFragment) existingFragment;
        } else {
            Log.d(TAG, "findSelectVideoDialog() existingFragment:" + existingFragment);
            return null;
        }
    }

    /**
     * Built-in media offered by the dialog; onInternalFileSelected casts each item's data to a
     * Pair of left and right file paths.
     */
    protected abstract List<BuildInMedia.Info> buildInVideoList();

    private void showSelectVideoDialog() {
        // Reuse the existing dialog if one is already shown.
        mFileSelectionDialog = findSelectVideoDialog();
        Log.d(TAG, "showSelectVideoDialog() mFileSelectionDialog:" + mFileSelectionDialog);
        if (mFileSelectionDialog == null) {
            mFileSelectionDialog = new VideoSelectionDialogFragment();
            // Configured before show, so the listener and list are in place when the dialog
            // appears.
            configureSelectVideoDialog(mFileSelectionDialog);
            mFileSelectionDialog.show(getParentFragmentManager(), "FileSelectionDialog");
        } else {
            // An existing dialog, such as one the system recreated, is given this fragment as
            // listener again and a fresh list.
            configureSelectVideoDialog(mFileSelectionDialog);
        }
    }

    private void configureSelectVideoDialog(@NonNull VideoSelectionDialogFragment dialog) {
        dialog.setOnFileSelectedListener(this);
        dialog.setFileList(buildInVideoList());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() mVideoInfo:" + mVideoInfo + " mIsPlaying:" + mIsPlaying);
        // Each resume with a chosen video restarts playback, for example after returning from
        // settings or from the background.
        if (mVideoInfo != null) {
            setAndPlay(mVideoInfo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        mThreadUtil.release();
    }

    /**
     * An empty or null path, for example when the copy returned none, only shows a toast.
     * Otherwise the args bundle is passed to onCreateSettingFragment before ARG_VIDEO_URI is
     * added, so a subclass may put its own keys in it, but a key of the same name is overwritten
     * by the path.
     */
    private void navigateToSettingFragment(@Nullable String selectedVideoPath) {
        Log.d(TAG, "navigateToSettingFragment() selectedVideoPath:" + selectedVideoPath);
        if (TextUtils.isEmpty(selectedVideoPath)) {
            Log.e(TAG, "navigateToSettingFragment() selectedVideoPath=null");
            ToastUtil.getInstance().showToast(R.string.error_no_select_video);
            return;
        }
        // Create a Bundle for the arguments
        Bundle args = new Bundle();

        // Create an instance of the setting Fragment
        Fragment fragment = onCreateSettingFragment(args);

        // Add arguments to the Fragment
        args.putString(ARG_VIDEO_URI, selectedVideoPath);

        // Set the arguments to the Fragment
        fragment.setArguments(args);

        // Use the utility class to navigate to the Fragment
        FragmentUtil.navigateToFragment(getParentFragmentManager(), fragment);
    }

    /**
     * Without a context, fixed English titles are used. Otherwise entries 0 and 6 of the
     * video_algorithm array are used, so that array needs at least seven entries.
     */
    public Pair<String, String> getVideoTitle(Context context) {
        if (context == null) {
            return new Pair<>("Source Video", "Processed Video");
        }

        String[] algorithmNames = context.getResources().getStringArray(R.array.video_algorithm);
        return new Pair<>(algorithmNames[0], algorithmNames[6]);
    }

    @Override
    public void onInternalFileSelected(BuildInMedia.Info info) {
        Log.i(TAG, "onInternalFileSelected info:" + info);
        // The dialog is dismissed before the copy starts, so it is not left open during the
        // background work.
        mFileSelectionDialog.dismiss();

        // Titles are read now on the calling thread and captured by the callback, rather than read
        // inside the background task.
        Pair<String, String> titles = getVideoTitle(getActivity());
        String leftTitle = titles.first;
        String rightTitle = titles.second;

        // Both built-in files are copied to storage in the background, and the callback plays the
        // two copied paths.
        mThreadUtil.executeAsyncTaskWithResult(() -> {
                    @SuppressWarnings("unchecked") Pair<String, String> data = (Pair<String, String>) info.data;
                    String left = FileUtils.copyFileToSdcard(getContext(), data.first);
                    String right = FileUtils.copyFileToSdcard(getContext(), data.second);

                    Log.d(TAG, "copy file " + data.first + " to " + left);
                    Log.d(TAG, "copy file " + data.second + " to " + right);
                    return new Pair<>(left, right);
                }
                , (result) -> {
            // The left copy also serves as sourceFile, so onResetParams later opens settings with
            // the left video.
            setAndPlay(new VideoPlayerInfo(/*source:*/result.first, /*left:*/result.first, leftTitle, /*right:*/result.second, rightTitle, shouldShowBitRate()));
        });
    }

    @Override
    public void onExternalFileSelected(Uri data) {
        Log.i(TAG, "onExternalFileSelected data:" + data);
        // The dialog is dismissed even when no URI came back.
        mFileSelectionDialog.dismiss();

        if (data == null) {
            Log.d(TAG, "onExternalFileSelected data=null");
            return;
        }
        // An external video is not played directly. Its copied path goes to settings, which
        // returns the VideoPlayerInfo to play.
        mThreadUtil.executeAsyncTaskWithResult(() -> {
                    String filePath = FileUtils.copyFileToSdcard(getContext(), data.toString());
                    Log.d(TAG, "onExternalFileSelected() copy file " + data + " to " + filePath);
                    return filePath;
                }
                , this::navigateToSettingFragment);
    }

    /**
     * Called when the back key is pressed in the file selection dialog.
     * If no video has been chosen yet, back is passed on to the activity.
     */
    @Override
    public void onBackKeyPress() {
        Log.i(TAG, "onBackKeyPress mVideoInfo:" + mVideoInfo);
        // Once a video exists, back in the dialog is not forwarded to the activity.
        if (mVideoInfo == null) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.onBackPressed();
        }
    }

    private void showPickVideoHint() {
        final Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG, "showPickVideoHint() activity=null");
            return;
        }
        DialogUtils.showSimpleConfirmDialog(activity,
                activity.getResources().getString(R.string.video_choose_hint),
                null);
    }

    /**
     * Settings reopens with the source file of the current video, so its parameters can be chosen
     * again.
     */
    public void onResetParams() {
        if (mVideoInfo != null) {
            navigateToSettingFragment(mVideoInfo.sourceFile);
        } else {
            showPickVideoHint();
        }
    }

    public void onReplaceVideo() {
        Log.d(TAG, "onReplaceVideo()");
        showSelectVideoDialog();
    }

    public void onSaveVideo() {
        if (mVideoInfo == null) {
            showPickVideoHint();
            return;
        }
        // A dialog that is not showing is made again, so it exports the current VideoPlayerInfo.
        if (mFileExportDialog == null || !mFileExportDialog.isAdded()) {
            mFileExportDialog = new FileExportDialogFragment(mVideoInfo);
        }

        // Repeated taps while the dialog is visible do not show it a second time.
        boolean isAlreadyShowing = mFileExportDialog.isAdded() && mFileExportDialog.isVisible();

        if (isAlreadyShowing) {
            return;
        }

        mFileExportDialog.show(getParentFragmentManager(), "FileExportDialog");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the titles and lets the player fill its parent. Portrait restores the
        // width and height measured in onCreateView, which requires that measurement to have run.
        // LinearLayout params match a LinearLayout parent.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLeftVideoText.setVisibility(View.GONE);
            mRightVideoText.setVisibility(View.GONE);
            mPlayerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,  // Width
                    ViewGroup.LayoutParams.MATCH_PARENT // Height
            ));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            mLeftVideoText.setVisibility(View.VISIBLE);
            mRightVideoText.setVisibility(View.VISIBLE);

            mPlayerLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    mViewportInfo.width,  // Width
                    mViewportInfo.height // Height
            ));
        }
    }

    public ViewportInfo getViewport() {
        return mViewportInfo;
    }

    /**
     * Default for built-in playback; subclasses override it to show the bit rate.
     */
    public boolean shouldShowBitRate(){
        return false;
    }

    /**
     * The returned fragment gets args carrying ARG_VIDEO_URI and is pushed on the parent fragment
     * manager.
     */
    public abstract Fragment onCreateSettingFragment(Bundle args);
}
