/*
 * Runs one audio enhancement pass on a picked or bundled audio file and hands the result back to
 * the screen that opened this one. A click starts a worker thread that copies the input into app
 * storage, decodes non-wav input to raw PCM with MediaCodec, reads the sample rate, channel count
 * and encoding into fields, and configures a fresh enhancement helper with them and the selected
 * mode. The thread then feeds fixed-size frames through the helper, drains its flushed frames, and
 * wraps the PCM output in a wav file. It posts the mode and both paths as a fragment result and
 * goes back. Errors on any step show a confirm dialog that also goes back, and destroying the view
 * releases the helper only after the worker thread has ended.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.DialogUtils;
import com.tencent.mps.clientsdkdemo.utils.FileUtils;
import com.tencent.mps.clientsdkdemo.utils.PcmToWavHelper;
import com.tencent.mps.clientsdkdemo.view.widget.ThreadSafeProgressDialog;
import com.tencent.mps.mpa_client.MpaAudioEnhancementHelper;
import com.tencent.mps.mpa_client.MpaAudioEnhancementHelper.AudioMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MPASettingsFragment extends Fragment {
    private static final String TAG = "MPASettingsFragment";
    /**
     * Model file name, looked up first in the app's external files directory and copied there from
     * the assets folder "model/" when it is absent.
     */
    private static final String MODEL = "denoise_v1.txenc";
    /**
     * Samples per channel in one frame: passed to mpaConfig and used to size each read in
     * processAudio.
     */
    private static final int FRAME_SAMPLE_NUM = 1024;
    /**
     * A Uri string from the arguments, or null, in which case mAudioFileName names a file under
     * the assets folder "audio/".
     */
    private String mAudioFilePath;
    private String mAudioFileName;
    private Context mContext;

    private ThreadSafeProgressDialog mProgressDialog;
    MpaAudioEnhancementHelper mMpaAudioEnhancementHelper;
    private Thread mProcessThread;
    /**
     * Mode used by the next run; it stays AGC until a radio button changes it.
     */
    private AudioMode mAudioMode = AudioMode.AGC;
    /**
     * Defaults only: getAudioFormat overwrites the rate, channel count and encoding before the
     * helper is configured.
     */
    private int mSampleRate = 48000;
    private int mChannelCount = 1;
    private int mEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Set once a non-wav input has been decoded, and read afterwards to pick the decoded PCM file
     * as input, to size progress from it and to split progress between the decoding and processing
     * halves.
     */
    private boolean mAudioNeedDecode = false;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_mpa_settings, container, false);
        // Kept in a field because the worker thread in processAudio builds paths from it.
        mContext = getContext();

        Bundle bundle = getArguments();
        Log.d(TAG, "onCreateView() bundle=" + bundle);

        // Without arguments both file fields stay null, so a run would copy an asset with a null
        // name.
        if (bundle != null) {
            mAudioFileName = bundle.getString("audio_file_name");
            mAudioFilePath = bundle.getString("audio_file_path");
        }

        view.findViewById(R.id.btn_audio_process).setOnClickListener(v -> processAudio());

        RadioGroup radioGroup = view.findViewById(R.id.radioGroup_audio_settings);
        // Maps each radio button to a mode; an id matching none of them leaves the current mode
        // unchanged.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_ans) {
                mAudioMode = AudioMode.ANS;
            } else if (checkedId == R.id.radio_enhancement) {
                mAudioMode = AudioMode.ENHANCEMENT;
            } else if (checkedId == R.id.radio_ai_denoise) {
                mAudioMode = AudioMode.AI_DENOISE;
            } else if (checkedId == R.id.radio_agc) {
                mAudioMode = AudioMode.AGC;
            } else if (checkedId == R.id.radio_loud_norm) {
                mAudioMode = AudioMode.LOUD_NORM;
            }
        });

        return view;
    }

    /**
     * Reads track 0 only and overwrites the sample rate, channel count and encoding fields.
     * Without a PCM encoding key the encoding falls back to 16-bit. On failure the error dialog is
     * shown and false is returned.
     */
    private boolean getAudioFormat(String filePath) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            // Reads the copied source file, so for decoded input the rate, channels and encoding
            // come from the source track, not from the PCM file.
            extractor.setDataSource(filePath);
            // 获取音轨 Track
            MediaFormat format = extractor.getTrackFormat(0); // 获取音轨文件格式
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);  // 获取采样率
            mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);  // 获取通道数
            if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                mEncoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);  // 获取位深度
            } else {
                mEncoding = AudioFormat.ENCODING_PCM_16BIT;
            }
            return true;
        } catch (Exception e) {
            onException("Error extracting audio file info" + e);
            return false;
        } finally {
            extractor.release();
        }
    }

    private String getModelPath() {
        // For example this resolves to the external files directory followed by "/" and the model
        // name, and that cached copy is reused on later runs.
        String path = mContext.getExternalFilesDir(null).getAbsolutePath() + "/" + MODEL;
        if (new File(path).exists()) {
            return path;
        } else {
            return FileUtils.copyAssetsFileToSDCard(mContext, "model/", MODEL);
        }
    }

    private void processAudio() {
        Log.d(TAG, "processAudio");
        // Each click makes a new dialog, which the worker thread updates and which onException or
        // the success path dismisses.
        mProgressDialog = new ThreadSafeProgressDialog(getActivity());
        mProgressDialog.show("Audio processing...");

        mProcessThread = new Thread(() -> {
            String audioFile = mAudioFilePath;
            String decodedPcmFile = "";
            // A null path means a bundled asset, which is copied as it is and read without
            // decoding.
            if (audioFile == null) {
                audioFile = FileUtils.copyAssetsFileToSDCard(getContext(), "audio/", mAudioFileName);
            } else {
                audioFile = FileUtils.copyFileFromUriToExternalDir(mContext, Uri.parse(mAudioFilePath));
                String extension = getFileExtension(audioFile);
                // An empty extension also counts as non-wav, so a file without one is decoded.
                if (!extension.equalsIgnoreCase("wav")) {
                    // Swaps only the extension, so "dir/song.mp3" becomes "dir/song.pcm" next to
                    // the copy.
                    decodedPcmFile = audioFile.substring(0, audioFile.length() - extension.length()) + "pcm";
                    if (!decodeAudio(audioFile, decodedPcmFile)) {
                        // decodeAudio has already shown the error dialog.
                        return;
                    }
                    mAudioNeedDecode = true;
                }
            }

            // Output is named after the mode, for example the "audio" folder plus "AGC.wav", so
            // each mode keeps one result and a rerun replaces it.
            String audioProcessed = mContext.getExternalFilesDir(null).getAbsolutePath()
                    + File.separator + "audio" + File.separator + mAudioMode + ".wav";
            File audioFileOut = new File(audioProcessed);
            if (audioFileOut.exists()) {
                audioFileOut.delete();
            }
            String modelPath = getModelPath();

            FileInputStream fis = null;
            FileOutputStream fos = null;
            // A new helper for every run; the field keeps only the latest, and onDestroyView
            // releases that one.
            mMpaAudioEnhancementHelper = new MpaAudioEnhancementHelper();

            // Must run before frameBytes and mpaConfig, which both read the fields it sets.
            if (!getAudioFormat(audioFile)) { // 读取音频文件格式
                return;
            }
            // Bytes read per call. With 16-bit samples and mono this is 2 * 1024 * 1 = 2048 bytes.
            final int frameBytes = PcmToWavHelper.bitsPerSample(mEncoding) / 8 * FRAME_SAMPLE_NUM * mChannelCount;
            int ret = mMpaAudioEnhancementHelper.mpaConfig(mSampleRate, mChannelCount, mEncoding, FRAME_SAMPLE_NUM, modelPath, mAudioMode);

            // Only a return of 0 from mpaConfig goes on to processing; any other value is shown as
            // an error code.
            if (0 == ret) {
                try {
                    if (!mAudioNeedDecode) {
                        fis = new FileInputStream(audioFile);
                    } else {
                        fis = new FileInputStream(decodedPcmFile);
                    }

                    // Processed frames go to a ".pcm" file beside the final ".wav", which pcmToWav
                    // later turns into the wav.
                    String savePcmPath = audioProcessed.replace(".wav", ".pcm");
                    File audioFileOutPcm = new File(savePcmPath);
                    fos = new FileOutputStream(audioFileOutPcm);

                    byte[] buffer = new byte[frameBytes];
                    long totalBytes = 0;
                    // Progress is measured against whichever file is actually read.
                    long fileSizeBytes = 0;
                    if (mAudioNeedDecode) {
                        fileSizeBytes = new File(decodedPcmFile).length();
                    } else {
                        fileSizeBytes = new File(audioFile).length();
                    }

                    // ret is reused as the byte count of each read. A short last read leaves the
                    // rest of the frame silent. A null result from the helper writes nothing for
                    // that frame.
                    while ((ret = fis.read(buffer)) != -1) {
                        totalBytes += ret;
                        Arrays.fill(buffer, ret, buffer.length, (byte) 0);
                        byte[] audioProcess = mMpaAudioEnhancementHelper.audioProcess(buffer);
                        if (audioProcess != null) {
                            fos.write(audioProcess);
                        }
                        // For example 1,000,000 of 2,000,000 bytes read gives 50, or 50 + 50 / 2 =
                        // 75 after decoding, since decoding filled the first half.
                        int progress = (int) ((totalBytes * 100) / fileSizeBytes);
                        if (mAudioNeedDecode) {
                            progress = 50 + progress / 2;
                        }
                        mProgressDialog.updateProgress(progress, progress + "%");
                    }

                    // Drains output still held by the helper after the last frame, calling
                    // audioFlush until it returns null.
                    byte[] finalFrame = mMpaAudioEnhancementHelper.audioFlush();
                    while (finalFrame != null) {
                        fos.write(finalFrame);
                        finalFrame = mMpaAudioEnhancementHelper.audioFlush();
                    }

                    // The intermediate PCM from decoding is deleted once it has been consumed.
                    if (mAudioNeedDecode) {
                        new File(decodedPcmFile).delete();
                    }

                    // Uses the same rate, channel count and encoding the helper was configured
                    // with.
                    PcmToWavHelper.pcmToWav(savePcmPath, audioProcessed, true, mSampleRate, mChannelCount, mEncoding);
                } catch (Exception e) {
                    // The finally block still closes both streams after this return.
                    onException("Error processing audio file." + e.getMessage());
                    return;
                } finally {
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error close process stream.");
                    }
                }
            } else {
                onException("Error open MPA SDK, error code=" + ret);
                return;
            }

            Log.d(TAG, "processAudio finished.");
            // An effectively final copy so the UI-thread lambda below can capture it.
            String finalAudioFile = audioFile;
            // The result carries the mode and both paths. The back press then leaves this screen.
            // A screen that was left meanwhile gets no result.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Dismissing on the UI thread ends the progress shown during the run.
                mProgressDialog.dismiss();
                Bundle result = new Bundle();
                // The mode is sent as its string form under "audio_mode".
                result.putString("audio_mode", mAudioMode.toString());
                result.putString("origin_audio_path", finalAudioFile);
                result.putString("convert_audio_path", audioProcessed);
                // Posted under "requestKey" on the parent fragment manager, where a listener
                // registered for that key receives it.
                getParentFragmentManager().setFragmentResult("requestKey", result);
                Log.d(TAG, "setFragmentResult result=" + result);
                activity.onBackPressed();
            });
        });
        mProcessThread.start();
    }

    /**
     * These lifecycle overrides only log and then defer to the base class.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        // The helper is created per run in processAudio, so it exists here only if a run was
        // started. A run may still be using it, so it is released once that run has ended.
        if (mMpaAudioEnhancementHelper != null) {
            Thread processThread = mProcessThread;
            // Waiting happens on a separate thread so the UI thread is not blocked while a long
            // run finishes.
            new Thread(() -> {
                try {
                    processThread.join();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Wait for audio processing interrupted.");
                }
                // Reads the field when the join returns, so it releases the helper the last run
                // created.
                int ret = mMpaAudioEnhancementHelper.release();
                Log.w(TAG, "MpaAudioEnhancementHelper release result: " + ret);
            }).start();
        }
        super.onDestroyView();
    }

    /**
     * Returns the text after the last dot of the file name, or an empty string when the name has
     * no dot.
     */
    private String getFileExtension(String filePath) {
        int lastDotIndex = filePath.lastIndexOf('.');
        // A dot before the last separator belongs to a directory, so "/a.dir/file" gives "" while
        // "/a/b.mp3" gives "mp3".
        if (lastDotIndex == -1 || lastDotIndex < filePath.lastIndexOf(File.separatorChar)) {
            return ""; // 没有扩展名的情况
        }
        return filePath.substring(lastDotIndex + 1);
    }

    /**
     * 将音频文件解码为 PCM
     *
     * @param inputFilePath  输入的音频文件路径
     * @param outputFilePath 输出的 PCM 文件路径
     */
    public boolean decodeAudio(String inputFilePath, String outputFilePath) {
        // Decodes the first audio track with MediaCodec and writes every output chunk to the file,
        // reporting 0..50 percent progress. On error it shows the dialog and returns false,
        // leaving any partial output file.
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        FileOutputStream fos = null;

        try {
            // 1. 设置 MediaExtractor 来解析音频轨道
            extractor.setDataSource(inputFilePath);

            // 获取音频文件的轨道
            int audioTrackIndex = -1;
            // Selecting the track makes readSampleData return samples from it alone; the first
            // track whose mime starts with "audio/" wins.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    extractor.selectTrack(i);
                    break;
                }
            }

            // No audio track means nothing to decode, so the dialog is shown and the run stops.
            if (audioTrackIndex == -1) {
                Log.e(TAG, "No audio track found in " + inputFilePath);
                onException("本地音频文件格式不正确，请返回重新选择" + inputFilePath);
                return false;
            }

            MediaFormat format = extractor.getTrackFormat(audioTrackIndex);
            // The duration serves only to compute decoding progress.
            long durationUs = format.getLong(MediaFormat.KEY_DURATION);

            // 2. 使用 MediaCodec 来解码音频数据（转换为 PCM）
            String mime = format.getString(MediaFormat.KEY_MIME);
            // The decoder is chosen from the track's mime and configured with the track format,
            // with no surface, crypto or flags.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            // 3. 创建输出流来保存解码的 PCM 数据
            File outFile = new File(outputFilePath);
            File parentDir = outFile.getParentFile();
            // The output may sit in a directory that does not exist yet.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();  // 创建父目录
            }

            fos = new FileOutputStream(outFile);

            // 4. 开始解码并获取 PCM 数据
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            // isEOS stops feeding input; isOutputEOS, set only from an output buffer's flags, ends
            // the loop.
            boolean isEOS = false;
            boolean isOutputEOS = false;
            // Tracks the timestamp of the last queued sample, not of decoded output, for progress.
            long currentPositionUs = 0; // 当前解码位置

            while (!isOutputEOS) {
                // Waits at most 10000 µs (10 ms) for a free input buffer. On timeout, or once the
                // input has ended, this pass only polls output.
                int inputBufferIndex = isEOS ? -1 : codec.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    long presentationTimeUs = extractor.getSampleTime();

                    // A negative size means the extractor has no more samples. An empty buffer
                    // flagged END_OF_STREAM is queued, and the loop ends once the decoder's output
                    // carries that flag.
                    if (sampleSize < 0) {
                        codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEOS = true;
                    } else {
                        codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                        currentPositionUs = presentationTimeUs;
                    }
                }

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                int outputBufferIndex = codec.dequeueOutputBuffer(info, 10000);
                // A negative index means no buffer is ready yet or the decoder reported a format
                // or buffer change, which ends this inner pass until the next loop turn.
                while (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                    // 将解码后的 PCM 数据写入文件
                    byte[] chunk = new byte[info.size];
                    outputBuffer.get(chunk);
                    // Clearing resets position and limit before the buffer goes back to the codec.
                    outputBuffer.clear();
                    fos.write(chunk);
                    isOutputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    // Returning the buffer without rendering hands it back to the decoder for
                    // reuse.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    // A zero timeout polls, so this pass takes only output that is already ready.
                    outputBufferIndex = codec.dequeueOutputBuffer(info, 0);
                }

                if (durationUs > 0) {
                    // For example 2,000,000 µs of 4,000,000 µs gives 50, shown as 25 because
                    // decoding fills the first half of the bar.
                    int progress = (int) ((currentPositionUs * 100) / durationUs);
                    mProgressDialog.updateProgress(progress / 2, progress / 2 + "%");
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error during audio decoding", e);
            onException("音频解码过程中发生错误: " + e.getMessage());
            return false;
        } finally {
            // Runs on success and failure alike, so the codec, extractor and stream are released
            // even after an early return.
            if (codec != null) {
                codec.stop();
                codec.release();
            }
            extractor.release();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing output stream", e);
                }
            }
        }
        return true;
    }

    /**
     * Called from worker threads: logs, dismisses the progress dialog, then posts a confirm dialog
     * whose button goes back from this screen.
     */
    private void onException(String msg) {
        Log.e(TAG, msg);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // A screen that was left has nobody to tell.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> DialogUtils.showSimpleConfirmDialog(activity, msg,
                (dialog, which) -> {
                    // Checked again at click time, since the screen may have been left while the
                    // dialog was open.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }));
    }
}
