/*
 * At process start, turns on Bugly crash reporting, then passes the application to the shared
 * AppContext instance.
 */
package com.tencent.mps.clientsdkdemo;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mps.clientsdkdemo.utils.AppContext;

public class TMPSDemoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The third argument turns off Bugly's debug mode.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // Application.onCreate runs once per process, before any activity, so this setup happens
        // once and first.
        AppContext.getInstance().init(this);
    }
}
