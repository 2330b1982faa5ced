/*
 * Reuses the parent's dialog and picker flow and changes only the picker's type filter and the
 * button label.
 */
package com.tencent.mps.clientsdkdemo.view.common;

import android.content.Intent;

import com.tencent.mps.clientsdkdemo.R;

/**
 * As VideoSelectionDialogFragment, for audio files.
 */
public class AudioSelectionDialogFragment extends VideoSelectionDialogFragment {

    @Override
    Intent onCreateSelectFileIntent() {
        // Keeps the parent's intent and narrows its type, so the picker offers audio files.
        return super.onCreateSelectFileIntent().setType("audio/*");
    }

    @Override
    int selectFileBtnTextRes() {
        return R.string.use_local_audio;
    }
}
