/*
 * Full-screen, non-cancelable progress dialog with a message, a progress bar and a progress tip.
 * It must be built on the main thread. show, updateProgress and dismiss can then be called from
 * any thread. Each one posts its work to the main looper and runs it only while the context is
 * still held and, if that context is an Activity, the Activity is neither finishing nor destroyed.
 * Posts run in order, so calls made from one thread take effect in the order they were made.
 */
package com.tencent.mps.clientsdkdemo.view.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.mps.clientsdkdemo.R;

import java.lang.ref.WeakReference;

public class ThreadSafeProgressDialog {
    private static final String TAG = "ThreadSafeProgressDialog";
    private OnProgressDialogListener onProgressDialogListener;
    /**
     * Held weakly so pending posts do not keep the Activity alive; a cleared reference makes each
     * posted action do nothing.
     */
    private final WeakReference<Context> contextRef;
    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView progressMessage;
    private final TextView messageTextView;
    private final Handler handler;

    /**
     * May be set or replaced at any time; the show and dismiss listeners read the field when they
     * fire, and a null listener is skipped.
     */
    public void setOnProgressDialogListener(OnProgressDialogListener listener) {
        this.onProgressDialogListener = listener;
    }

    public ThreadSafeProgressDialog(Context context) {
        // Dialogs and views are created here directly, so this is enforced with a RuntimeException
        // on any other thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("ThreadSafeProgressDialog must be instantiated on the main thread.");
        }
        this.contextRef = new WeakReference<>(context);
        this.dialog = new Dialog(context, R.style.ProgressDialogStyle);

        Window win = dialog.getWindow();
        setWindowParams(win);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        dialog.setContentView(view);

        // Back presses and outside taps cannot close it; only dismiss() does.
        dialog.setCancelable(false);

        dialog.setOnDismissListener(dialog -> {
            if (null != onProgressDialogListener) {
                onProgressDialogListener.onDismiss();
            }
        });

        dialog.setOnShowListener(dialog -> {
            if (null != onProgressDialogListener) {
                onProgressDialogListener.onShow();
            }
        });
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.progressMessage = view.findViewById(R.id.progress_message);
        this.messageTextView = view.findViewById(R.id.message);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null window is logged and skipped, leaving the style's defaults in place.
     */
    private void setWindowParams(Window win) {
        if (null == win) {
            Log.e(TAG, "setWindowParams() win=null");
            return;
        }
        // A transparent window background, so only the layout's own drawing shows.
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = win.getAttributes();
        // MATCH_PARENT on both sides makes the dialog cover the whole screen.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        win.setAttributes(params);
    }

    public void show(final String message) {
        handler.post(() -> {
            Context context = contextRef.get();
            if (context != null && !isActivityDestroyed(context)) {
                messageTextView.setText(message);
                // Calling show again while visible only replaces the message text.
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * The value is passed to ProgressBar.setProgress, which clamps it to the bar's range. The bar
     * and tip can be updated while the dialog is hidden.
     */
    public void updateProgress(final int progress, final String tip) {
        handler.post(() -> {
            Context context = contextRef.get();
            if (context != null && !isActivityDestroyed(context)) {
                progressBar.setProgress(progress);
                progressMessage.setText(tip);
            }
        });
    }

    public void dismiss() {
        handler.post(() -> {
            Context context = contextRef.get();
            if (context != null && !isActivityDestroyed(context)) {
                // The dismiss is skipped when the context is gone or the Activity is finishing, as
                // with show.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Only an Activity can count as destroyed; any other Context, such as the Application, counts
     * as alive.
     */
    private boolean isActivityDestroyed(Context context) {
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

}
