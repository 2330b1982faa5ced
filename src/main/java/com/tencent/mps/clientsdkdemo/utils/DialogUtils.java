/*
 * Shows a message in an AlertDialog with one OK button; tapping it calls the given listener and
 * closes the dialog.
 */
package com.tencent.mps.clientsdkdemo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    public static void showSimpleConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

}
