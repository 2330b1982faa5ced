/*
 * Callbacks that ThreadSafeProgressDialog fires when its dialog shows and dismisses.
 */
package com.tencent.mps.clientsdkdemo.view.widget;

public interface OnProgressDialogListener {
    void onDismiss();
    void onShow();
}
