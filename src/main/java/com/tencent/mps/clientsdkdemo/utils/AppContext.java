package com.tencent.mps.clientsdkdemo.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 * init() is called from TMPSDemoApplication.onCreate.
 */
public class AppContext {
    private static final AppContext sInstance = new AppContext();
    private Context mContext;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return sInstance;
    }

    public void init(Application application) {
        mContext = application.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }
}
