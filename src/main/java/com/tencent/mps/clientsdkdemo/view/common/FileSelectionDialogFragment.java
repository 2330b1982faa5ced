package com.tencent.mps.clientsdkdemo.view.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.BuildInMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists built-in media by title and offers a button that opens the system picker.
 * Subclasses give the picker intent and the button text.
 */
public abstract class FileSelectionDialogFragment extends DialogFragment {
    private static final String TAG = "FileSelectionDialog";

    public interface OnFileSelectedListener {
        /**
         * A built-in entry was tapped. The dialog has been dismissed by then.
         */
        void onInternalFileSelected(BuildInMedia.Info info);

        /**
         * The picker returned. The Uri is null when the picker gave no data.
         */
        void onExternalFileSelected(Uri data);

        /**
         * The back key was pressed in the dialog. The dialog has been dismissed by then.
         */
        void onBackKeyPress();
    }

    @Nullable
    private OnFileSelectedListener mListener;
    private final List<BuildInMedia.Info> mFileList = new ArrayList<>();
    @Nullable
    private FileListAdapter mAdapter;

    /**
     * Registered at construction, which is before the fragment is created, as the result API
     * requires.
     */
    private final ActivityResultLauncher<Intent> mSelectFileLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Log.d(TAG, "select file result:" + result);
                if (result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                Uri uri = result.getData() == null ? null : result.getData().getData();
                if (uri != null) {
                    onSelectFileFromExternalActivity(uri);
                }
                if (mListener != null) {
                    mListener.onExternalFileSelected(uri);
                }
            });

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        mListener = listener;
    }

    public void setFileList(List<BuildInMedia.Info> fileList) {
        mFileList.clear();
        mFileList.addAll(fileList);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The intent that opens the system picker for this kind of file.
     */
    abstract Intent onCreateSelectFileIntent();

    /**
     * Text of the button that opens the picker.
     */
    abstract int selectFileBtnTextRes();

    /**
     * Called with the picked Uri before the listener hears of it.
     */
    protected void onSelectFileFromExternalActivity(Uri data) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back dismisses the dialog and lets the listener decide whether the page is left.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
                if (mListener != null) {
                    mListener.onBackKeyPress();
                }
            }
            return true;
        });
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_file_selection_dialog, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new FileListAdapter();
        recyclerView.setAdapter(mAdapter);

        Button selectFileButton = root.findViewById(R.id.selectFileButton);
        selectFileButton.setText(selectFileBtnTextRes());
        selectFileButton.setOnClickListener(v -> mSelectFileLauncher.launch(onCreateSelectFileIntent()));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter = null;
    }

    private class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.text);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.file_list_dialog_item, parent, false);
            return new ViewHolder(item);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            BuildInMedia.Info info = mFileList.get(position);
            holder.title.setText(info.titleRes);
            holder.itemView.setOnClickListener(v -> {
                dismiss();
                if (mListener != null) {
                    mListener.onInternalFileSelected(info);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mFileList.size();
        }
    }
}
