// Stand-in for the remote-config client's entry point; its config server can't be had here. No
// config is ever fetched: every key is answered with the caller's default, and the full request
// reports its failure to the setting's FullReqResultListener.
package com.tencent.rdelivery;

import android.content.Context;
import android.util.Log;

import com.tencent.rdelivery.listener.FullReqResultListener;

public class RDelivery {
    private static final String TAG = "RDelivery";

    public interface LocalDataInitListener {
        void onInitFinish();
    }

    private final RDeliverySetting mSetting;

    private RDelivery(RDeliverySetting setting) {
        mSetting = setting;
    }

    public static RDelivery create(Context context, RDeliverySetting setting, DependencyInjector injector,
            LocalDataInitListener listener) {
        RDelivery rDelivery = new RDelivery(setting);
        // Nothing is stored locally, so the local data is ready at once.
        if (listener != null) {
            listener.onInitFinish();
        }
        FullReqResultListener resultListener = setting.getFullReqResultListener();
        if (resultListener != null) {
            resultListener.onFail("no config server here");
        }
        Log.i(TAG, "create() appId:" + setting.getAppId() + " (no config server here)");
        return rDelivery;
    }

    /**
     * The last argument is accepted and ignored.
     */
    public String getStringByKey(String key, String defaultValue, boolean report) {
        return defaultValue;
    }

    public boolean isOnByKey(String key, boolean defaultValue, boolean report) {
        return defaultValue;
    }
}
