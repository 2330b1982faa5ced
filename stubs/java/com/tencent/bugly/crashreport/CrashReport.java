// Stand-in for the crash-reporting service's client library, which can't be had here. It records
// the app id it was started with and reports nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "initCrashReport() appId:" + appId + " isDebug:" + isDebug + " (no crash reporting here)");
    }
}
