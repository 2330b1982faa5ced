package com.tencent.mps.clientsdkdemo.view.common;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tencent.mps.clientsdkdemo.R;

public class AudioSelectionDialogFragment extends FileSelectionDialogFragment {
    private static final String TAG = "AudioDialogFragment";

    @Override
    Intent onCreateSelectFileIntent() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns content URIs that can be opened as
        // streams and whose read permission can be persisted.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    @Override
    protected void onSelectFileFromExternalActivity(Uri data) {
        // Obtain a permanent URI permission
        ContentResolver resolver = requireActivity().getContentResolver();
        if (resolver == null) {
            Log.w(TAG, "Unable to obtain ContentResolver; the currently obtained URI can only be accessed temporarily.");
            return;
        }
        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Keeps read access to the URI beyond the current grant, so the audio stays readable after
        // the activity or process restarts.
        resolver.takePersistableUriPermission(data, takeFlags);
    }

    @Override
    int selectFileBtnTextRes() {
        return R.string.use_local_audio;
    }
}
