/*
 * Shows a settings screen for choosing left and right video variants and a super-resolution ratio,
 * and runs a TSRProcessor over the incoming video when the added play button is pressed. The video
 * URI and view size come from the arguments in onCreatePreferences. A click starts the processor,
 * whose progress drives a progress dialog that hides the button while it is shown. On success a
 * VideoPlayerInfo is stored in mData on the UI thread and the fragment finishes. onDestroy then
 * posts mData to the fragment manager under the settings request key, so the result is an empty
 * bundle if no run succeeded.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.opengl.TSRProcessor;
import com.tencent.mps.clientsdkdemo.utils.ThreadUtil;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerFragment;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerInfo;
import com.tencent.mps.clientsdkdemo.view.preference.ListPreference;
import com.tencent.mps.clientsdkdemo.view.preference.VideoInfoPreference;
import com.tencent.mps.clientsdkdemo.view.widget.OnProgressDialogListener;
import com.tencent.mps.clientsdkdemo.view.widget.ThreadSafeProgressDialog;
import com.tencent.mps.clientsdkdemo.view.widget.ThreadSafeSimpleDialog;

import java.util.Objects;

public class TIESettingsFragment extends BasePreferenceFragmentCompat {
    private static final String TAG = "TIESettingsFragment";

    /**
     * Argument keys the caller puts the view width and height under; they are read in
     * onCreatePreferences and passed to the processor unchanged.
     */
    public static final String ARG_VIEW_WIDTH = "arg_view_width";
    public static final String ARG_VIEW_HEIGHT = "arg_view_height";
    private String mVideoUri;
    private int mViewHeight;
    private int mViewWidth;
    private Button playbackButton;
    private ThreadSafeSimpleDialog confirmDialog;
    private ThreadSafeProgressDialog progressDialog;
    /**
     * Result bundle posted in onDestroy; it stays empty unless onProcessDone ran and stored a
     * VideoPlayerInfo.
     */
    private final Bundle mData = new Bundle();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach()");
        // Both dialogs are built here because they need the host activity; requireActivity throws
        // if the fragment has none.
        confirmDialog = new ThreadSafeSimpleDialog(requireActivity());

        progressDialog = new ThreadSafeProgressDialog(requireActivity());
        // Hides the play button while progress is shown and restores it on dismiss, so it cannot
        // be pressed again during a run. The null checks cover the dialog showing before
        // onCreateView has set the button.
        progressDialog.setOnProgressDialogListener(new OnProgressDialogListener() {
            @Override
            public void onShow() {
                if (playbackButton != null) {
                    playbackButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDismiss() {
                if (playbackButton != null) {
                    playbackButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // With a non-null root, inflate attaches the button layout to the preference root and
        // returns that root, so the lookup below searches the whole screen.
        ViewGroup containerView = (ViewGroup) inflater.inflate(R.layout.process_video_button_layout, (ViewGroup) v);
        playbackButton = containerView.findViewById(R.id.process_video);
        playbackButton.setText(R.string.play_video);
        playbackButton.setOnClickListener(view -> startProcessVideo());
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            Log.e(TAG, "onProcessDone() fragmentManager=null");
            return;
        }
        // Runs on every destroy, including when the user leaves without processing, in which case
        // mData is empty.
        manager.setFragmentResult(VideoPlayerFragment.SETTING_REQUEST_KEY, mData);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        setPreferencesFromResource(R.xml.fragment_tie_settings, rootKey);

        // Without arguments the URI is empty and both sizes are 0; with arguments but no URI key,
        // getString gives null.
        mVideoUri = getArguments() != null ? getArguments().getString(VideoPlayerFragment.ARG_VIDEO_URI) : "";
        mViewWidth = getArguments() != null ? getArguments().getInt(ARG_VIEW_WIDTH) : 0;
        mViewHeight = getArguments() != null ? getArguments().getInt(ARG_VIEW_HEIGHT) : 0;

        VideoInfoPreference videoInfoPreference = findPreference(getResources().getString(R.string.pref_key_video_info_tie));
        // Throws if fragment_tie_settings has no video info preference under this key.
        Objects.requireNonNull(videoInfoPreference).setVideoFilePath(mVideoUri);
    }

    public void startProcessVideo() {
        Log.d(TAG, "startProcessVideo()");

        // These lookups assume the three list preferences exist in fragment_tie_settings; their
        // values are read here for the processor and again when processing is done.
        final ListPreference leftVideoPref = findPreference(getResources().getString(R.string.pref_key_left_video));
        final ListPreference rightVideoPref = findPreference(getResources().getString(R.string.pref_key_right_video));
        final ListPreference srRatioPref = findPreference(getResources().getString(R.string.pref_key_sr_ratio));

        progressDialog.show(getResources().getString(R.string.start_process_video));
        // Starts the dialog at 0% before the processor sends its first progress value.
        progressDialog.updateProgress(0, "0%");

        // A new processor is made per click and released in both the done and the error callback.
        final TSRProcessor processor = new TSRProcessor(getActivity());
        processor.start(mVideoUri, leftVideoPref.getValue(), rightVideoPref.getValue(), srRatioPref.getValue(), mViewWidth, mViewHeight, new TSRProcessor.EglThreadListener() {
            @Override
            public void onProgressCallback(int progress) {
                // The progress value is shown as percent text, e.g. 42 shows "42%".
                progressDialog.updateProgress(progress, progress + "%");
            }

            @Override
            public void onProcessDone(String videoUrlA, String videoUrlB) {
                Log.i(TAG, "onProcessDone() " + videoUrlA + ", " + videoUrlB);
                progressDialog.dismiss();
                processor.release();

                // Dismissal and release happen on the callback's thread; building the result and
                // finishing the fragment are moved to the UI thread.
                ThreadUtil thread = new ThreadUtil();
                thread.runOnUiThread(() -> {
                    // The original URI goes first, then output A under the left label and output B
                    // under the right label; the final false fills the slot that TSCFragment fills
                    // from shouldShowBitRate.
                    VideoPlayerInfo info = new VideoPlayerInfo(
                            mVideoUri,
                            videoUrlA,
                            leftVideoPref.getValue(),
                            videoUrlB,
                            rightVideoPref.getValue(),
                            false
                    );

                    mData.putParcelable(VideoPlayerFragment.SETTING_DATA_KEY, info);
                    finishFragment();
                });
            }

            @Override
            public void onError(String errorMsg) {
                Log.i(TAG, "onError() errorMsg:" + errorMsg);
                progressDialog.dismiss();
                // The error is shown with a single OK button and the fragment stays open, so the
                // user can change settings and press play again.
                confirmDialog.showDialog(errorMsg, "OK", null);
                processor.release();
            }
        });
    }
}
