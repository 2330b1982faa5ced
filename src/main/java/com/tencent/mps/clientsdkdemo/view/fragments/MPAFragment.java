/*
 * Lets the user pick an original/converted audio pair, plays each side with its own MediaPlayer,
 * draws live waveforms, and saves both files to public music storage. onCreate checks
 * RECORD_AUDIO, registers a "requestKey" result listener that stores an external pair in
 * mAudioInfo, and shows the selection dialog. Every onResume reloads whatever pair mAudioInfo
 * holds. Built-in picks load at once from assets under "audio/", while external picks go first to
 * MPASettingsFragment. createPlayer tears down the previous players, visualizers and position
 * polling before it builds new ones, and releaseResources is shared by reload and onDestroy.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tencent.mps.clientsdkdemo.MainActivity;
import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.AudioPair;
import com.tencent.mps.clientsdkdemo.utils.BuildInMedia;
import com.tencent.mps.clientsdkdemo.utils.DialogUtils;
import com.tencent.mps.clientsdkdemo.utils.FileUtils;
import com.tencent.mps.clientsdkdemo.utils.FragmentUtil;
import com.tencent.mps.clientsdkdemo.utils.ProgressDialogUtils;
import com.tencent.mps.clientsdkdemo.view.common.AudioSelectionDialogFragment;
import com.tencent.mps.clientsdkdemo.view.common.FileSelectionDialogFragment;
import com.tencent.mps.clientsdkdemo.view.widget.SoundWaveView;
import com.tencent.mps.clientsdkdemo.view.widget.ThreadSafeSimpleDialog;

import java.io.File;
import java.io.IOException;

/**
 * 播放音频转换结果试听界面
 */
public class MPAFragment extends Fragment implements
    FileSelectionDialogFragment.OnFileSelectedListener {
    private static final String TAG = "MPAFragment";
    private TextView mOriginAudioTextView;
    private TextView mConvertAudioTextView;
    private TextView mAudioModeTextView;
    private ImageButton mOriginPlayButton;
    private ImageButton mConvertPlayButton;
    /**
     * Each MediaPlayer pairs with one Visualizer and one SoundWaveView; toggleAudioPlayer receives
     * the origin set and the convert set as first and second, or the other way round.
     */
    private MediaPlayer mOriginAudioPlayer;
    private TextView mOriginAudioDurationTextView;
    private TextView mOriginAudioTotalDurationTextView;
    private TextView mConvertAudioDurationTextView;
    private TextView mConvertAudioTotalDurationTextView;


    private MediaPlayer mConvertAudioPlayer;
    private Visualizer mOriginAudioVisualizer;
    private Visualizer mConvertAudioVisualizer;
    private SoundWaveView mConvertSoundWaveView;
    private SoundWaveView mOriginSoundWaveView;
    /**
     * Built with the no-arg constructor, so it is bound to the looper of the thread that
     * constructs the fragment; it reposts mUpdateRunnable every 500 ms.
     */
    private final Handler mHandler = new Handler();
    private AudioSelectionDialogFragment mDialog; // 音频选择对话框实例
    /**
     * Bundle keys for the selection flag and the current AudioPair, both saved across recreation.
     */
    private static final String IS_FILE_SELECT_STATE_KEY = "is_file_select";
    private static final String PLAYING_AUDIO_INFO_KEY = "playing_video_info";
    /**
     * Saved in state; while it is false, onBackKeyPress hands the back key to the activity.
     */
    private boolean isFileSelected = false; // 是否已选择文件
    /**
     * Set by an internal selection or by the requestKey result, saved in state, and reloaded on
     * every onResume.
     */
    private AudioPair mAudioInfo; // 音频信息
    /**
     * Replaced on each successful createPlayer and removed from mHandler by releaseResources.
     */
    private Runnable mUpdateRunnable;
    /**
     * Gates every Visualizer creation and every setEnabled call; set by checkAudioPermission or by
     * the permission result.
     */
    private boolean isPermissionGranted = false;

    /**
     * 创建Fragment 时，恢复Fragment 保存的参数
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() savedInstanceState:"
            + savedInstanceState);
        // On recreation the restored pair makes the next onResume rebuild the same players.
        if (savedInstanceState != null) {
            isFileSelected =
                savedInstanceState.getBoolean(IS_FILE_SELECT_STATE_KEY);
            mAudioInfo =
                savedInstanceState.getParcelable(
                    PLAYING_AUDIO_INFO_KEY);
        }
        // Runs before any player exists. If a request is pending, the flag stays false until the
        // result arrives, and visualizers appear only on a later createPlayer.
        checkAudioPermission();
        FragmentManager fragmentManager = getParentFragmentManager();
        // 注册结果监听器
        fragmentManager.setFragmentResultListener
            ("requestKey", this,
                (requestKey, bundle) -> {
                    Log.d(TAG,
                        "onFragmentResult requestKey:" + requestKey
                            + " bundle:" + bundle);
                    mAudioInfo = new AudioPair(false,
                        bundle.getString("origin_audio_path"),
                        bundle.getString("convert_audio_path"));
                }
            );

        // 显示文件选择对话框
        showSelectAudioDialog();
    }

    /**
     * Shows the pick-audio hint in a confirm dialog with no click handler, and does nothing when
     * the fragment is detached.
     */
    private void showPickAudioHint() {
        Activity activity = getActivity();
        if (activity == null) {
            Log.w(TAG,
                "showPickAudioHint() activity=null");
            return;
        }
        DialogUtils.showSimpleConfirmDialog(activity,
            activity.getResources()
                .getString(R.string.audio_choose_hint),
            null);
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView savedInstanceState"
            + ":" + savedInstanceState);
        View rootView =
            inflater.inflate(R.layout.fragment_mpa,
                container,
                false);

        mConvertSoundWaveView =
            rootView.findViewById(R.id.convertSoundWaveView);
        mOriginSoundWaveView =
            rootView.findViewById(R.id.originSoundWaveView);
        mOriginAudioTextView =
            rootView.findViewById(R.id.originAudioFileName);
        mConvertAudioTextView =
            rootView.findViewById(R.id.convertAudioFileName);
        mAudioModeTextView =
            rootView.findViewById(R.id.audio_mode);
        // 时长
        mOriginAudioDurationTextView = rootView.findViewById(
            R.id.origin_running_time
        );
        mOriginAudioTotalDurationTextView =
            rootView.findViewById(R.id.origin_total_time);
        mConvertAudioDurationTextView = rootView.findViewById(
            R.id.convert_running_time
        );
        mConvertAudioTotalDurationTextView =
            rootView.findViewById(R.id.convert_total_time);

        // 音频选择
        Button audioButton =
            rootView.findViewById(R.id.btn_choose_audio);
        audioButton.setOnClickListener(v -> {
            showSelectAudioDialog();
        });

        // 参数设置页面
        Button paramSettingButton =
            rootView.findViewById(R.id.btn_param_setting);
        // The settings page needs an origin file name; an empty name shows the pick hint instead
        // of navigating.
        paramSettingButton.setOnClickListener(v -> {
            String audioFileName = String.valueOf(
                mOriginAudioTextView.getText()
            );
            if (TextUtils.isEmpty(audioFileName)) {
                showPickAudioHint();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("audio_file_name",
                audioFileName);
            navigateToMPASettingsFragment(bundle);
        });

        // 音频播放
        mOriginPlayButton = rootView.findViewById(
            R.id.btn_origin_audio_play
        );
        // The fields are read at click time, so players rebuilt after onCreateView are the ones
        // toggled; the other player is passed in so it is paused first.
        mOriginPlayButton.setOnClickListener(v -> {
            toggleAudioPlayer(
                mOriginAudioPlayer,
                mOriginPlayButton,
                mOriginAudioVisualizer,
                mConvertAudioPlayer,
                mConvertPlayButton,
                mConvertAudioVisualizer
            );
        });

        mConvertPlayButton = rootView.findViewById(
            R.id.btn_convert_audio_play
        );
        mConvertPlayButton.setOnClickListener(v -> {
            toggleAudioPlayer(
                mConvertAudioPlayer,
                mConvertPlayButton,
                mConvertAudioVisualizer,
                mOriginAudioPlayer,
                mOriginPlayButton,
                mOriginAudioVisualizer
            );
        });
        // 文件保存
        MainActivity.setActionBarEndBtnClickListener(
            getActivity(), v -> {
                String text =
                    mConvertAudioTextView.getText().toString();
                if (text.equals(getResources().getString(
                    R.string.convert_audio_file))) {
                    return;
                }
                copyFileToSystem();
            });

        return rootView;
    }

    /**
     * Dispatches on the pair's source: built-in names are resolved under assets, and other names
     * are used as given.
     */
    private void loadAudio(AudioPair audioPair) {
        Log.d(TAG, "loadAudio() audioPair:"
            + audioPair);
        if (audioPair.isBuildInFile) {
            loadBuildInAudio(audioPair.originFile,
                audioPair.convertedFile);
        } else {
            loadExternalAudio(audioPair.originFile,
                audioPair.convertedFile);
        }
    }

    /**
     * Builds players from the two paths, clears both waveforms, and shows the last path segment of
     * each path as its name.
     */
    private void loadExternalAudio(
        String originAudioPath,
        String convertAudioPath
    ) {
        Log.d(TAG, "loadExternalAudio()"
            + " originAudioPath:" + originAudioPath
            + " convertAudioPath:" + convertAudioPath);


        // 创建播放器
        createPlayer(originAudioPath, convertAudioPath);

        // 清除波形
        mOriginSoundWaveView.clear();
        mConvertSoundWaveView.clear();

        // 显示文件名
        File originFile = new File(originAudioPath);
        File convertFile = new File(convertAudioPath);
        String originFileName = originFile.getName();
        String convertFileName = convertFile.getName();

        mOriginAudioTextView.setText(originFileName);
        mConvertAudioTextView.setText(convertFileName);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() mAudioInfo:"
            + mAudioInfo);

        // Rebuilds both players on every resume, so coming back from another page resets both
        // positions to zero.
        if (mAudioInfo != null) {
            loadAudio(mAudioInfo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
    }

    /**
     * 保存Fragment 的某些参数，在fragment销毁时
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_FILE_SELECT_STATE_KEY,
            isFileSelected);
        // AudioPair goes in as a Parcelable; a null pair is stored as null and restores as null.
        outState.putParcelable(PLAYING_AUDIO_INFO_KEY,
            mAudioInfo);
    }

    /**
     * Used for both a new dialog and one found by tag, so either way its callbacks point at this
     * instance and it gets the built-in list.
     */
    private void configureSelectAudioDialog(
        AudioSelectionDialogFragment dialog) {
        dialog.setOnFileSelectedListener(this);
        dialog.setFileList(BuildInMedia.sAUDIO_LIST);
    }

    /**
     * 切换音频播放状态
     *
     * @param firstPlayer           音频播放器
     * @param firstPlayBtn          控制按钮
     * @param firstVisualizer       波形可视化
     * @param secondAudioPlayer     第二个音频播放器
     * @param secondAudioPlayButton 第二个音频播放按钮
     * @param secondPlayerVisualizer 第二个音频波形可视化
     */
    private void toggleAudioPlayer(
        MediaPlayer firstPlayer,
        ImageButton firstPlayBtn,
        Visualizer firstVisualizer,
        MediaPlayer secondAudioPlayer,
        ImageButton secondAudioPlayButton,
        Visualizer secondPlayerVisualizer
    ) {
        // The Javadoc above describes the parameters; below, the other player is always paused
        // before the first one changes state.
        Log.d(TAG, "toggleAudioPlayer()"
            + " audioPlayer: " + firstPlayer);
        // With no player yet, because nothing is loaded or loading failed, the tap is ignored.
        if (firstPlayer == null) {
            return;
        }

        // Pausing the other player first keeps at most one playing; its button returns to the play
        // icon.
        if (secondAudioPlayer != null
            && secondAudioPlayer.isPlaying()) {
            secondAudioPlayer.pause();
            secondAudioPlayButton.setBackground(
                ContextCompat
                    .getDrawable(getContext()
                        , R.drawable.play_circle));
            // Visualizers exist only if permission was granted when they were built, hence both
            // checks.
            if (isPermissionGranted && secondPlayerVisualizer != null) {
                secondPlayerVisualizer.setEnabled(false);
            }
        }

        // The icon shows what the next tap will do: the pause icon while playing, the play icon
        // while paused.
        if (firstPlayer.isPlaying()) {
            firstPlayBtn.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.play_circle));
            firstPlayer.pause();
            if (isPermissionGranted && firstVisualizer != null) {
                firstVisualizer.setEnabled(false);
            }
        } else {
            firstPlayBtn.setBackground(ContextCompat.getDrawable(getContext(),
                R.drawable.pause_circle));
            firstPlayer.start();
            // 启动Visualizer
            if (isPermissionGranted && firstVisualizer != null) {
                firstVisualizer.setEnabled(true);
            }
        }
    }

    /**
     * RECORD_AUDIO is required for Visualizer capture. When it is missing, a request with code 200
     * is issued and the flag stays false.
     */
    private void checkAudioPermission() {
        if (ContextCompat.checkSelfPermission(getContext(),
            android.Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(getContext(),
                getString(R.string.audio_permission_required),
                Toast.LENGTH_SHORT).show();
            requestPermissions(
                new String[]{android.Manifest
                    .permission.RECORD_AUDIO},
                200);
        } else {
            isPermissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        // 200 matches the request code used in checkAudioPermission.
        if (requestCode == 200) {
            // Only the first result is checked because one permission was requested; an empty
            // array, as from an interrupted request, counts as denied.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager
                .PERMISSION_GRANTED) {
                isPermissionGranted = true;
            } else {
                isPermissionGranted = false;
                Toast.makeText(getContext(),
                    getString(R.string.record_permission_denied),
                    Toast.LENGTH_SHORT).show();
                // On denial, a dialog offers the app's system settings page. Its button also
                // dismisses the selection dialog and pops the activity's fragment back stack.
                ThreadSafeSimpleDialog dialog =
                    new ThreadSafeSimpleDialog(getContext());
                dialog.showDialog(getString(
                    R.string.open_audio_permission_in_settings),
                    getString(R.string.dialog_ok_btn_text),
                    () -> {
                        // 跳转到设置页面
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package-scheme Uri with this app's package name tells the details
                        // screen which app to show.
                        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                        // 启动新 Activity
                        startActivity(intent);
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        if (getActivity() != null) {
                            FragmentManager fragmentManager =
                                getActivity()
                                    .getSupportFragmentManager();
                            fragmentManager.popBackStack();
                        }
                    });
            }
        }
    }
    /**
     * 导航至参数设置Fragment
     *
     * @param bundle 传递参数
     */
    private void navigateToMPASettingsFragment(Bundle bundle) {
        Log.d(TAG, "navigateToMPASettingsFragment() bundle:" + bundle);
        // The bundle carries either audio_file_name, from the settings button, or audio_file_path,
        // an external Uri string.
        MPASettingsFragment fragment = new MPASettingsFragment();
        fragment.setArguments(bundle);
        // 使用fragment容器替换当前内容
        FragmentUtil.navigateToFragment(
            getParentFragmentManager(),
            fragment);
    }

    /**
     * 创建音频播放器
     *
     * @param originAudioPath 原始音频路径或 Assets 文件路径
     * @param convertAudioPath 转换音频路径或 Assets 文件路径
     */
    private void createPlayer(String originAudioPath,
        String convertAudioPath) {
        // Releases the previous players, visualizers and pending position update before the fields
        // are reassigned, so no earlier MediaPlayer is left unreleased.
        releaseResources();

        try {
            // 加载原始音频
            if (isAssetFile(originAudioPath)) {
                mOriginAudioPlayer = new MediaPlayer();
                AssetFileDescriptor afd =
                    getContext().getAssets()
                        .openFd(originAudioPath);
                mOriginAudioPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
                // The caller owns the descriptor, so it is closed right after setDataSource
                // returns.
                afd.close();
            } else if (FileUtils.isFileValid(originAudioPath)) {
                mOriginAudioPlayer = new MediaPlayer();
                mOriginAudioPlayer.setDataSource(
                    originAudioPath);
            } else {
                // An unusable origin path is reported through onException and returns before the
                // converted player is built. mConvertAudioPlayer stays null and no polling starts.
                onException(
                    getString(R.string.invalid_file_path)
                        + ":" + originAudioPath);
                return;
            }

            // The total duration is only known once asynchronous preparation completes, so the
            // label is set from the prepared callback.
            mOriginAudioPlayer.setOnPreparedListener(mp -> {
                mOriginAudioTotalDurationTextView.setText
                    (calculateTime(
                        mOriginAudioPlayer.getDuration()));
            });
            mOriginAudioPlayer.prepareAsync(); // 准备异步

            // 加载转换后的音频
            if (isAssetFile(convertAudioPath)) {
                mConvertAudioPlayer = new MediaPlayer();
                AssetFileDescriptor afd =
                    getContext().getAssets()
                        .openFd(convertAudioPath);
                mConvertAudioPlayer.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
                afd.close();
            } else if (FileUtils.isFileValid(convertAudioPath)) {
                mConvertAudioPlayer = new MediaPlayer();
                mConvertAudioPlayer.setDataSource(
                    convertAudioPath);
            } else {
                // At this point the origin player already exists and is preparing, but the
                // converted one stays null, and no visualizers or polling are set up.
                onException(
                    getString(R.string.invalid_file_path)
                        + ":" + convertAudioPath);
                return;
            }

            mConvertAudioPlayer.setOnPreparedListener
                (mp -> {
                    mConvertAudioTotalDurationTextView.setText
                        (calculateTime(
                            mConvertAudioPlayer.getDuration()
                        ));
                });
            mConvertAudioPlayer.prepareAsync(); // 准备异步

            // Polls both positions and reposts itself every 500 ms until releaseResources removes
            // it from mHandler.
            mUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mOriginAudioPlayer != null) {
                        int currentPos =
                            mOriginAudioPlayer
                                .getCurrentPosition();
                        // getActivity is read on each tick; runOnUiThread runs the update at once
                        // on the UI thread and otherwise posts it there.
                        getActivity().runOnUiThread(
                            () -> mOriginAudioDurationTextView
                                .setText
                                    (calculateTime(
                                        currentPos)));
                    }
                    if (mConvertAudioPlayer != null) {
                        int currentPos =
                            mConvertAudioPlayer
                                .getCurrentPosition();
                        getActivity().runOnUiThread(
                            () -> mConvertAudioDurationTextView
                                .setText
                                    (calculateTime(
                                        currentPos)));
                    }
                    mHandler.postDelayed(this, 500);
                }
            };

            // The first tick runs as soon as the handler's looper reaches it, so the running
            // labels show 00:00:00 right away.
            mHandler.post(mUpdateRunnable);

            // 初始化音频Visualizer
            initVisualizer(mOriginAudioPlayer.getAudioSessionId(),
                mConvertAudioPlayer.getAudioSessionId());
        } catch (Exception e) {
            // Failures in asset opening, setDataSource or Visualizer construction land here.
            // Players created before the failure stay in the fields until the next
            // releaseResources.
            onException("Failed to init player "
                + originAudioPath
                + " or " + convertAudioPath
                + ", with error: "
                + e.getMessage());
        }
    }

    /**
     * 初始化音频的可视化效果, 根据采样数据更新波形
     *
     * @param originAudioSessionId 原始音频SessionId
     * @param convertAudioSessionId 转换后音频SessionId
     */
    private void initVisualizer(int originAudioSessionId,
        int convertAudioSessionId) {
        // Visualizers are created only while RECORD_AUDIO is granted and both players were made.
        // Every setEnabled call elsewhere checks the flag and the field, which may be null
        // otherwise.
        if (!isPermissionGranted) {
            return;
        }
        // Index 1 of getCaptureSizeRange is the largest supported capture size, giving the most
        // samples per waveform callback.
        mOriginAudioVisualizer = new Visualizer(
            originAudioSessionId);
        mOriginAudioVisualizer.setCaptureSize(
            Visualizer.getCaptureSizeRange()[1]);
        // Uses half the maximum capture rate, which the API counts in millihertz. Waveform capture
        // is on and FFT capture is off, so only onWaveFormDataCapture delivers data.
        mOriginAudioVisualizer.setDataCaptureListener(
            new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(
                    Visualizer visualizer, byte[] waveform,
                    int samplingRate) {
                    float rms
                        = calculateRms(waveform);
                    updateWaveView(rms, true);
                }

                @Override
                public void onFftDataCapture(
                    Visualizer visualizer, byte[] fft,
                    int samplingRate) {
                    // nothing to do
                }
            },
            Visualizer.getMaxCaptureRate() / 2,
            true,
            false
        );
        // Created disabled; toggleAudioPlayer enables it only while its player is playing.
        mOriginAudioVisualizer.setEnabled(false);

        mConvertAudioVisualizer = new Visualizer(
            convertAudioSessionId);
        mConvertAudioVisualizer.setCaptureSize(
            Visualizer.getCaptureSizeRange()[1]);
        mConvertAudioVisualizer.setDataCaptureListener(
            new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(
                    Visualizer visualizer, byte[] waveform,
                    int samplingRate) {
                    float rms
                        = calculateRms(waveform);
                    updateWaveView(rms, false);
                }

                @Override
                public void onFftDataCapture(
                    Visualizer visualizer, byte[] fft,
                    int samplingRate) {
                    // nothing to do
                }
            },
            Visualizer.getMaxCaptureRate() / 2,
            true,
            false
        );
        mConvertAudioVisualizer.setEnabled(false);
    }

    /**
     * 更新波形显示
     *
     * @param amplitude 波形振幅
     * @param isOriginWaveView 是不是原始音频的波形
     */
    private void updateWaveView(float amplitude,
        boolean isOriginWaveView) {
        // Each capture callback appends one rms value to the end of its own view's data.
        if (isOriginWaveView) {
            mOriginSoundWaveView.addDataEnd(amplitude);
        } else {
            mConvertSoundWaveView.addDataEnd(amplitude);
        }
    }

    /**
     * 计算音频波形数据的均方根值
     *
     * @param waveForm 音频波形数组
     * @return 计算得到的均方根值
     */
    private float calculateRms(byte[] waveForm) {
        // Worked example: bytes {3, -4} give sum 9 + 16 = 25, mean 12.5, and an rms of about 3.54.
        double sum = 0;
        // Stays true only if every byte is Byte.MIN_VALUE (-128); such a buffer returns 0 instead
        // of an rms of 128.
        boolean containsOnlyMin = true;
        // 遍历波形样本，累加平方值并检查最小值
        for (byte sample : waveForm) {
            // Both bytes widen to int before multiplying, so -128 squared is 16384 with no byte
            // overflow.
            sum += sample * sample;
            if (sample != Byte.MIN_VALUE) {
                containsOnlyMin = false;
            }
        }
        // 如果全是最小值，返回0
        if (containsOnlyMin) {
            return 0;
        } else {
            // 计算均方根
            double rms = Math.sqrt(sum / waveForm.length);
            return (float) rms;
        }
    }

    /**
     * 加载预置音频
     */
    private void loadBuildInAudio(String originFile,
        String convertedFile) {
        Log.d(TAG, "loadBuildInAudio originFile="
            + originFile + " convertFile="
            + convertedFile);
        // The views show bare asset names; the action-bar save later resolves these same names
        // under audio/.
        mOriginAudioTextView.setText(originFile);
        mConvertAudioTextView.setText(convertedFile);

        // Both buttons are reset to play because the rebuilt players start stopped.
        mOriginPlayButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.play_circle));
        mConvertPlayButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.play_circle));

        // Built-in names are relative to the assets audio folder, so a.mp3 becomes audio/a.mp3,
        // which isAssetFile then finds.
        String originFilePath = "audio/" + originFile;
        String convertedFilePath = "audio/" + convertedFile;
        createPlayer(originFilePath, convertedFilePath);
    }

    /**
     * 查找音频选择对话框
     *
     * @return 找到的已存在对话框实例
     */
    private AudioSelectionDialogFragment
    findSelectAudioDialog() {
        FragmentManager fragmentManager =
            getFragmentManager();
        if (fragmentManager == null) {
            Log.d(TAG, "findSelectAudioDialog() "
                + "fragmentManager=null");
            return null;
        }
        // Looks up the tag used in showSelectAudioDialog. A fragment of another type under this
        // tag would make the cast throw ClassCastException.
        Fragment existingFragment = fragmentManager
            .findFragmentByTag("FileSelectionDialog");
        if (existingFragment == null) {
            Log.d(TAG, "findSelectAudioDialog() "
                + "existingFragment:"
                + existingFragment);
            return null;
        }
        return (AudioSelectionDialogFragment)
            existingFragment;
    }

    /**
     * 显示音频选择对话框
     */
    private void showSelectAudioDialog() {
        // mDialog keeps pointing at the shown dialog so that the selection and permission
        // callbacks can dismiss it.
        mDialog = findSelectAudioDialog();
        if (mDialog == null) {
            mDialog = new AudioSelectionDialogFragment();
            configureSelectAudioDialog(mDialog);
            mDialog.show(getParentFragmentManager(),
                "FileSelectionDialog");
        } else {
            configureSelectAudioDialog(mDialog);
        }
    }

    private boolean isFilePath(String originAudioPath) {
        File file = new File(originAudioPath);
        return file.exists();
    }

    private boolean isAssetFile(String fileName) {
        // Opening and closing a stream is the existence probe; any IOException, including a
        // missing asset, returns false.
        try {
            getContext().getAssets().open(fileName).close();
            return true; // 文件存在
        } catch (IOException e) {
            return false; // 文件不存在
        }
    }

    /**
     * 释放播放器资源
     */
    private void releaseResources() {
        // Each resource is nulled after release, so a repeated call, such as a reload followed by
        // onDestroy, skips it.
        if (mOriginAudioPlayer != null) {
            mOriginAudioPlayer.release();
            mOriginAudioPlayer = null;
        }
        if (mConvertAudioPlayer != null) {
            mConvertAudioPlayer.release();
            mConvertAudioPlayer = null;
        }
        if (mOriginAudioVisualizer != null) {
            mOriginAudioVisualizer.release();
            mOriginAudioVisualizer = null;
        }
        if (mConvertAudioVisualizer != null) {
            mConvertAudioVisualizer.release();
            mConvertAudioVisualizer = null;
        }
        // Uses the wave view fields that are set in onCreateView.
        mOriginSoundWaveView.clear();
        mConvertSoundWaveView.clear();
        // Stops the position polling posted by createPlayer.
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    /**
     * Fragment 销毁时释放资源
     */
    @Override
    public void onDestroy() {
        // Players outlive the view and are released only here or on a reload.
        releaseResources();
        super.onDestroy();
    }

    // 计算时间
    private String calculateTime(int duration) {
        // Converts milliseconds to h:m:s. For example, 3,725,000 ms gives 3725 s, which is hour 1,
        // minute 2, second 5, shown as 01:02:05. Hours wrap at 24, and -1 ms truncates to 0 and
        // shows 00:00:00.
        duration = duration / 1000;
        int hour = (duration / 3600) % 24;
        int minute = (duration / 60) % 60;
        int second = (duration) % 60;
        return String.format("%02d:%02d:%02d", hour,
            minute, second);
    }

    /**
     * 文件选择回调
     *
     * @param data 音频文件Uri
     */
    @Override
    public void onExternalFileSelected(Uri data) {
        Log.d(TAG, "onExternalFileSelected data:"
            + data);

        // 关闭选择框
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (data == null) {
            return;
        }

        // 更新文件选择状态并导航至参数设置页面
        isFileSelected = true;
        Bundle bundle = new Bundle();
        bundle.putString("audio_file_path",
            data.toString());
        navigateToMPASettingsFragment(bundle);
    }

    @Override
    public void onInternalFileSelected(
        BuildInMedia.Info info) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        isFileSelected = true;
        // Built-in entries carry a Pair of origin and converted asset names in info.data, which
        // this unchecked cast relies on.
        Pair<String, String> data =
            (Pair<String, String>) info.data;

        mAudioInfo = new AudioPair(true, data.first,
            data.second);
        // Loaded at once rather than waiting for onResume, and also stored so that a later resume
        // or recreation reloads it.
        loadAudio(mAudioInfo);
    }

    @Override
    public void onBackKeyPress() {
        Log.i(TAG, "onBackKeyPress isFileSelected:"
            + isFileSelected);
        // The back key from the selection dialog goes to the activity only while no file has been
        // selected; after a selection it does nothing here.
        if (!isFileSelected) {
            // 如果没有选择文件，则返回上一页
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.onBackPressed();
        }
    }

    /**
     * Resolves a name to the app's external files folder under audio/. If no file exists there,
     * the asset audio/<name> is copied out and the copy's returned path is used.
     */
    private String checkOutFilePath(String assetName) {
        String outFilePath = getContext()
            .getExternalFilesDir(null)
            .getAbsolutePath()
            + File.separator + "audio"
            + File.separator + assetName;
        if (!new File(outFilePath).exists()) {
            outFilePath =
                FileUtils.copyAssetsFileToSDCard(
                    getContext(), "audio/", assetName);
        }
        return outFilePath;
    }

    /**
     * 复制文件至系统
     */
    private void copyFileToSystem() {
        // The progress dialog and both asset copies run on the calling thread before either save.
        ProgressDialogUtils.showProgressDialog(
            getContext(), "正在保存文件");
        // 复制到系统目录
        String originOutFilePath = checkOutFilePath(
            mOriginAudioTextView.getText().toString()
        );
        String convertOutFilePath = checkOutFilePath(
            mConvertAudioTextView.getText().toString()
        );
        // Called from a click, so runOnUiThread runs the block at once. The saves are joined with
        // &&, so the converted file is skipped when the origin save fails.
        getActivity().runOnUiThread(
            () -> {
                boolean success =
                    FileUtils.saveAudioToAlbum(
                        getContext(),
                        originOutFilePath)
                    && FileUtils.saveAudioToAlbum(
                        getContext(),
                        convertOutFilePath);

                ProgressDialogUtils.hideProgressDialog();
                String message;
                // The success message adds the public Music directory path on a new line.
                if (success) {
                    message =
                        getResources().getString(
                            R.string.audio_save_success)
                            + "\n" +
                            Environment
                                .getExternalStoragePublicDirectory(
                                    Environment
                                        .DIRECTORY_MUSIC);
                } else {
                    message = getResources()
                        .getString(R.string
                            .audio_save_failed);
                }
                DialogUtils
                    .showSimpleConfirmDialog(
                    getContext(), message, null);
            }
        );
    }

    /**
     * Logs the message, then shows a confirm dialog whose button sends back to the activity,
     * leaving the page after a load failure.
     */
    private void onException(String message) {
        Log.e(TAG, message);
        getActivity().runOnUiThread(() -> {
            DialogUtils.showSimpleConfirmDialog(
                getActivity(), message,
                (dialogInterface, i) -> {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            );
        });
    }
}
