// Stand-in for the remote-config client's entry point; its config server can't be had here. No
// config is ever fetched: every key is answered with the caller's default, and the full request
// reports its failure to the setting's FullReqResultListener.
package com.tencent.rdelivery;

import android.content.Context;

public class RDelivery {
    public interface LocalDataInitListener {
        void onInitFinish();
    }

    public static RDelivery create(Context context, RDeliverySetting setting, DependencyInjector injector,
            LocalDataInitListener listener) {
        // Nothing is stored locally, so the local data is ready at once.
        listener.onInitFinish();
        setting.getFullReqResultListener().onFail("no config server here");
        return new RDelivery();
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
