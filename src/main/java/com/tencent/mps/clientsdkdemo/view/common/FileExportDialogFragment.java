/*
 * Reads the video pair from the arguments and titles two checkboxes with it. On export, the dialog
 * dismisses itself and then copies the checked files on the ThreadUtil worker. The result comes
 * back on the main thread as a long toast built from the application context, because the dialog
 * is gone by then. Each file goes into MediaStore's external video collection under the Movies
 * directory.
 */
package com.tencent.mps.clientsdkdemo.view.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.FileUtils;
import com.tencent.mps.clientsdkdemo.utils.ThreadUtil;
import com.tencent.mps.clientsdkdemo.utils.ToastUtil;

/**
 * Lets the user pick the left and/or right video of a pair and exports the picked files to the
 * system's Movies collection.
 */
public class FileExportDialogFragment extends DialogFragment {
    /**
     * The pair is parcelled under this key, so a dialog the system recreates gets it back.
     */
    private static final String ARG_VIDEO_INFO = "arg_video_info";

    /**
     * One per dialog. It is not released in this class, so the result toast still appears after
     * dismiss.
     */
    private final ThreadUtil mThreadUtil = new ThreadUtil();

    /**
     * Used by the system when it recreates the dialog; the pair comes from the arguments.
     */
    public FileExportDialogFragment() {
    }

    /**
     * The pair goes into the arguments rather than a field, because arguments survive recreation.
     */
    public FileExportDialogFragment(VideoPlayerInfo info) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_VIDEO_INFO, info);
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_file_export_dialog, container, false);
        VideoPlayerInfo info = requireArguments().getParcelable(ARG_VIDEO_INFO);

        CheckBox leftFile = root.findViewById(R.id.export_left_file);
        CheckBox rightFile = root.findViewById(R.id.export_right_file);
        leftFile.setText(info.leftVideoTitle);
        rightFile.setText(info.rightVideoTitle);

        Button exportFileButton = root.findViewById(R.id.exportFileButton);
        exportFileButton.setOnClickListener(v -> {
            final boolean exportLeft = leftFile.isChecked();
            final boolean exportRight = rightFile.isChecked();
            // With nothing checked, the dialog stays open with a toast and no work is queued.
            if (!exportLeft && !exportRight) {
                ToastUtil.getInstance().showToast(R.string.no_file_selected);
                return;
            }
            // Taken before dismiss, so the worker and callback hold a context that outlives the
            // fragment.
            final Context context = requireContext().getApplicationContext();
            dismiss();
            // This short-circuits: an unchecked side counts as done, and a failed left export
            // skips the right one. For example, if the left export fails and right is checked, the
            // result is false and the right file is never tried.
            mThreadUtil.executeAsyncTaskWithResult(() ->
                    (!exportLeft || exportVideo(context, info.leftVideoFile))
                            && (!exportRight || exportVideo(context, info.rightVideoFile)),
                    success -> {
                        String message = success
                                ? context.getString(R.string.export_file_success, Environment.DIRECTORY_MOVIES)
                                : context.getString(R.string.export_file_failed);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    });
        });
        return root;
    }

    /**
     * Copies the file into the shared Movies folder so the media collection lists it.
     */
    private static boolean exportVideo(Context context, String path) {
        return FileUtils.saveToMediaStore(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4",
                Environment.DIRECTORY_MOVIES);
    }
}
