package com.tencent.mps.clientsdkdemo.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One modal, indeterminate progress dialog at a time. Call both methods on the main thread.
 */
public class ProgressDialogUtils {
    private static ProgressDialog sProgressDialog;

    /**
     * A dialog still showing is closed first, so a new call replaces it.
     */
    public static void showProgressDialog(Context context, String message) {
        hideProgressDialog();
        sProgressDialog = ProgressDialog.show(context, null, message, true, false);
    }

    public static void hideProgressDialog() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
            sProgressDialog = null;
        }
    }
}
