/*
 * Gates the QNE runtime behind device and remote-config checks. initQne starts asynchronous setup
 * only when the NPU is present and allowQne is on, and isQneAvailable also requires API 23+ and a
 * successful setup. Because isAllowQne reads ShiplyHelper's rDelivery, ShiplyHelper.init must run
 * first, or both methods stop early.
 */
package com.tencent.mps.tie.hide;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.tencent.mps.tie.qnewrap.QneHelper;

public final class QneWrapHelper {

    public static void initQne(Context context) {
        final String TAG = "QneWrapHelper";
        if (!QneHelper.isQneNpuAvailable()) {
            LogUtils.logInfo(TAG, "init !isQneNpuAvailable");
            return;
        }

        if (!ShiplyHelper.isAllowQne()) {
            LogUtils.logWarn(TAG, "init !isShiplyAllowQne");
            return;
        }

        LogUtils.logInfo(TAG, "init...");

        // The cast requires the Context to be an Application instance; any other Context throws
        // ClassCastException. Setup results and errors are reported only through LogUtils.
        QneHelper.javaSetupAsync((Application) context,
            success -> {
                if (success) {
                    LogUtils.logInfo(TAG, "QneHelper.javaSetupAsync true");
                } else {
                    LogUtils.logWarn(TAG, "QneHelper.javaSetupAsync false");
                }
                return null;
            },
            (level, tag, message) -> LogUtils.logError(tag, message));
    }

    public static boolean isQneAvailable() {
        // The checks run in order and stop at the first failure, and each one logs which check
        // failed.
        final String TAG = "QneWrapHelper";

        // Device and driver check
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogUtils.logWarn(TAG, "isQneAvailable android sdk < 23");
            return false;
        }

        if (!QneHelper.isQneNpuAvailable()) {
            LogUtils.logWarn(TAG, "isQneAvailable !isQneNpuAvailable");
            return false;
        }

        if (!ShiplyHelper.isAllowQne()) {
            LogUtils.logWarn(TAG, "isQneAvailable !isShiplyAllowQne");
            return false;
        }

        if (!QneHelper.isSetupSuccess()) {
            LogUtils.logWarn(TAG, "isQneAvailable !isSetupSuccess");
            return false;
        }

        return true;
    }
}
