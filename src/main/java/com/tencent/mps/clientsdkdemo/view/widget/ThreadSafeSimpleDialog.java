/*
 * Shows a one-button alert from any thread. Each showDialog call posts to the main looper. There
 * it closes the dialog still showing from an earlier call and shows a new one, so at most one is
 * visible at a time. Nothing is shown once the weakly held context is gone or its Activity is
 * finishing or destroyed.
 */
package com.tencent.mps.clientsdkdemo.view.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public class ThreadSafeSimpleDialog {
    private final WeakReference<Context> contextRef;
    /**
     * Read and replaced only inside posted actions, so only on the main thread.
     */
    private AlertDialog currentDialog;
    private final Handler mainHandler;

    public ThreadSafeSimpleDialog(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public synchronized void showDialog(String message,
                                        String positiveButtonText,
                                        Runnable positiveAction) {
        mainHandler.post(() -> {
                Context context = contextRef.get();
                if(context == null || isActivityDestroyed(context)) {
                    return;
                }

                if (currentDialog != null && currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message);

                // A null positiveAction gives a button that only dismisses the dialog; a non-null
                // one runs before the dismiss.
                builder.setPositiveButton(positiveButtonText, (dialog, which) -> {
                    if (positiveAction != null) {
                        positiveAction.run();
                    }
                    dialog.dismiss();
                });
                currentDialog = builder.create();
                currentDialog.show();
            });
    }
    /**
     * Non-Activity contexts never count as destroyed, so with them the dialog is always attempted.
     */
    private boolean isActivityDestroyed(Context context) {
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }
}
