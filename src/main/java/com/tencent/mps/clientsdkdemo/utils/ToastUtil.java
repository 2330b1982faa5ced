/*
 * One eagerly built shared instance shows a string resource as a short toast; callers pass only
 * the id, and AppContext supplies the context.
 */
package com.tencent.mps.clientsdkdemo.utils;

import android.widget.Toast;

/**
 * Shows short toasts with the application context.
 */
public class ToastUtil {
    private static final ToastUtil sInstance = new ToastUtil();

    private ToastUtil() {
    }

    public static ToastUtil getInstance() {
        return sInstance;
    }

    public void showToast(int stringRes) {
        Toast.makeText(AppContext.getInstance().getContext(), stringRes, Toast.LENGTH_SHORT).show();
    }
}
