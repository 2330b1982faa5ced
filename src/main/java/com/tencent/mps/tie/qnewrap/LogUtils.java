package com.tencent.mps.tie.qnewrap;

/**
 * Log levels 2, 3, 4 and 6 match the android.util.Log priorities VERBOSE, DEBUG, INFO and ERROR.
 */
public final class LogUtils {
    public static volatile Logger logger;

    public static void setLogger(Logger logger) {
        LogUtils.logger = logger;
    }

    public static void logVerbose(String tag, String message) {
        // Reading the volatile field once keeps the null check and the call on the same logger if
        // setLogger runs concurrently.
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(2, tag, message);
        }
    }

    public static void logDebug(String message) {
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(3, "QneHelper", message);
        }
    }

    public static void logInfo(String tag, String message) {
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(4, tag, message);
        }
    }

    public static void logError(String tag, String message) {
        Logger logger = LogUtils.logger;
        if(logger != null) {
            logger.logWithLevel(6, tag, message);
        }
    }

    public interface Logger {
        void logWithLevel(int level, String tag, String message);
    }
}
