/*
 * Routes log messages, including those arriving from native code through nativeLogCallback, to one
 * replaceable TSRLogger. While no logger is set, every message is dropped.
 */
package com.tencent.mps.tie.hide;

import android.util.Log;

import com.tencent.mps.tie.api.TSRLogger;

// 日志工具类
public class LogUtils {

    /**
     * Volatile so that a logger set on one thread is seen by others. Each method copies it to a
     * local once, so the null check and the call use the same reference even if it is swapped in
     * between.
     */
    public static volatile TSRLogger logger;

    // 本地方法声明
    public static native void startNativeLogging();

    public static void logError(String tag, String message) {
        TSRLogger current = logger;
        if (current != null) {
            current.logWithLevel(Log.ERROR, tag, message);
        }
    }

    public static void logWarn(String tag, String message) {
        TSRLogger current = logger;
        if (current != null) {
            current.logWithLevel(Log.WARN, tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        TSRLogger current = logger;
        if (current != null) {
            current.logWithLevel(Log.INFO, tag, message);
        }
    }

    public static void logAtLevel(int level, String tag, String message) {
        TSRLogger current = logger;
        if (current != null) {
            current.logWithLevel(level, tag, message);
        }
    }

    // 日志回调方法（被JNI调用）
    private static void nativeLogCallback(int level, String tag, String message) {
        // Only ERROR, WARN, INFO, DEBUG and VERBOSE are forwarded; any other level, such as
        // Log.ASSERT, falls through the switch and is dropped.
        switch (level) {
            case Log.ERROR:
                logError(tag, message);
                break;
            case Log.WARN:
                logWarn(tag, message);
                break;
            case Log.INFO:
                logInfo(tag, message);
                break;
            case Log.DEBUG:
                logAtLevel(Log.DEBUG, tag, message);
                break;
            case Log.VERBOSE:
                logAtLevel(Log.VERBOSE, tag, message);
                break;
        }
    }
}
