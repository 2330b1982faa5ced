/*
 * Keeps the stored SDK version strings current for a preference screen. Constructing the fragment
 * looks up each SDK's version key in shared preferences and, when the value is empty, fetches it
 * on a background task and stores a non-empty result. Only the audio SDK's result reloads the
 * preferences afterwards, while the app version is written unconditionally. The screen itself is
 * built from a preference XML resource under the requested root key.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.AppContext;
import com.tencent.mps.clientsdkdemo.utils.SharedPreferencesUtil;
import com.tencent.mps.clientsdkdemo.utils.ThreadUtil;
import com.tencent.mps.clientsdkdemo.view.preference.PreferenceFragmentCompat;
import com.tencent.mps.mpa_client.MpaAudioEnhancementHelper;
import com.tencent.mps.tie.api.TSRSdk;
import com.tencent.mps.tsc_media.TscTranscode;

public class SettingFragment extends PreferenceFragmentCompat {
    private static final String TAG = "SettingFragment";

    /**
     * Runs at construction, before any view exists, so only the MPA check asks for a UI reload
     * once its value arrives.
     */
    public SettingFragment() {
        checkSdkVersion(R.string.pref_key_version_tie, () -> TSRSdk.getInstance().getSdkVersion(), false);
        checkSdkVersion(R.string.pref_key_version_transcode, () -> TscTranscode.getSdkVersion().trim(), false);
        checkSdkVersion(R.string.pref_key_version_mpa, this::getVersionOfMpaSDK, true);

        // A fixed app version string, written on every construction so it replaces any earlier
        // stored value.
        String version = "MPSDemo_v1.3.3-22-25d469a";
        String keyVersion = AppContext.getInstance().getContext().getResources().getString(R.string.pref_key_version_app);
        SharedPreferencesUtil.getInstance().putString(keyVersion, version);
    }

    /**
     * The MPA version comes from mpaInit on a throwaway helper, which is released right after.
     */
    private String getVersionOfMpaSDK() {
        Log.d(TAG, "getVersionOfMpaSDK");
        MpaAudioEnhancementHelper mpaAudioEnhancementHelper = new MpaAudioEnhancementHelper();
        String version = mpaAudioEnhancementHelper.mpaInit();
        mpaAudioEnhancementHelper.release();
        return version;
    }

    private void checkSdkVersion(int id, ThreadUtil.Task<String> task, boolean needRefreshUI) {
        String key = AppContext.getInstance().getContext().getResources().getString(id);
        String version = SharedPreferencesUtil.getInstance().getString(key, "");
        // A version already stored is kept, so each SDK is queried only while its key is empty.
        if (!TextUtils.isEmpty(version)) {
            return;
        }

        ThreadUtil threadUtil = new ThreadUtil();
        // An empty result is logged and not stored, so the next construction queries again.
        threadUtil.executeAsyncTaskWithResult(task, result -> {
            Log.d(TAG, "executeAsyncTaskWithResult result:" + result);
            if (TextUtils.isEmpty(result)) {
                Log.e(TAG, "checkSdkVersion() result=null key:" + key);
                return;
            }
            SharedPreferencesUtil.getInstance().putString(key, result);
            if (needRefreshUI) {
                refreshUI();
            }
        });
    }

    /**
     * Reloads the preference XML under the current screen key so newly stored values appear. A
     * screen not made yet reads the stored value when it is, and one that was left needs nothing.
     */
    private void refreshUI() {
        if (!isAdded()) {
            return;
        }
        setPreferencesFromResource(R.xml.fragment_setting, getPreferenceScreen().getKey());
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState,
            @Nullable String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // rootKey selects which screen within the XML is shown; refreshUI passes the current
        // screen's key back here to keep the same screen.
        setPreferencesFromResource(R.xml.fragment_setting, rootKey);
    }
}
