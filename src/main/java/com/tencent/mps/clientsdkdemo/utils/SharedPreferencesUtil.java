package com.tencent.mps.clientsdkdemo.utils;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Reads and writes strings in the app's default shared preferences, the same store the
 * preference screens use.
 */
public class SharedPreferencesUtil {
    private static final SharedPreferencesUtil sInstance = new SharedPreferencesUtil();

    private SharedPreferencesUtil() {
    }

    public static SharedPreferencesUtil getInstance() {
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
    }

    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
