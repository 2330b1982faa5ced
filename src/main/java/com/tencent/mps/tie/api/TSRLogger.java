package com.tencent.mps.tie.api;

/**
 * Receives the SDK's log lines, from Java and from native code. Levels are android.util.Log
 * priorities.
 */
public interface TSRLogger {
    void logWithLevel(int level, String tag, String message);
}
