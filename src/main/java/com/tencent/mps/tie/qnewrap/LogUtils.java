/*
 * Forwards log messages to one pluggable Logger chosen with setLogger, tagging each with an
 * android.util.Log priority; while no logger is set, every call does nothing.
 */
package com.tencent.mps.tie.qnewrap;

import android.util.Log;

/**
 * Levels are android.util.Log priorities.
 */
public final class LogUtils {
    /**
     * Volatile so that a logger set on one thread is seen by logging calls made on other threads.
     */
    public static volatile Logger logger;

    public static void setLogger(Logger logger) {
        LogUtils.logger = logger;
    }

    public static void logVerbose(String tag, String message) {
        // Reading the field once into a local means a concurrent setLogger(null) cannot slip in
        // between the null check and the call.
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(Log.VERBOSE, tag, message);
        }
    }

    public static void logDebug(String message) {
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(Log.DEBUG, "QneHelper", message);
        }
    }

    public static void logInfo(String tag, String message) {
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(Log.INFO, tag, message);
        }
    }

    public static void logError(String tag, String message) {
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(Log.ERROR, tag, message);
        }
    }

    public interface Logger {
        void logWithLevel(int level, String tag, String message);
    }
}
