package com.tencent.mps.clientsdkdemo.view.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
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
import com.tencent.mps.clientsdkdemo.utils.ThreadUtil;
import com.tencent.mps.clientsdkdemo.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick the left and/or right video of a pair and exports the picked files to the
 * system's Movies collection.
 */
public class FileExportDialogFragment extends DialogFragment {
    private static final String TAG = "FileExportDialog";
    private static final String ARG_VIDEO_INFO = "arg_video_info";

    private final ThreadUtil mThreadUtil = new ThreadUtil();

    /**
     * Used by the system when it recreates the dialog; the pair comes from the arguments.
     */
    public FileExportDialogFragment() {
    }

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
            if (!leftFile.isChecked() && !rightFile.isChecked()) {
                ToastUtil.getInstance().showToast(R.string.no_file_selected);
                return;
            }
            final boolean exportLeft = leftFile.isChecked();
            final boolean exportRight = rightFile.isChecked();
            final Context context = requireContext().getApplicationContext();
            dismiss();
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
        File source = new File(path);
        if (!source.isFile()) {
            Log.e(TAG, "exportVideo() no file: " + path);
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, source.getName());
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) {
                        resolver.delete(uri, null, null);
                        return false;
                    }
                    copy(source, out);
                }
                // Clearing the pending flag makes the file visible to other apps.
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!dir.exists() && !dir.mkdirs()) {
                    return false;
                }
                File dest = new File(dir, source.getName());
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(source, out);
                }
                MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()},
                        new String[]{"video/mp4"}, null);
            }
            Log.i(TAG, "exportVideo() exported " + path);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "exportVideo() " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    private static void copy(File source, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
