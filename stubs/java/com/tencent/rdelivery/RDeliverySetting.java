// Stand-in for the remote-config client's settings; its config server can't be had here.
package com.tencent.rdelivery;

import com.tencent.rdelivery.listener.FullReqResultListener;

import java.util.Map;

/**
 * Settings as this stub keeps them: the only state is the full-request listener, null until the
 * builder sets it, and build() returns the one instance the builder was made with, so a later
 * setFullReqResultListener call also changes settings already built.
 */
public class RDeliverySetting {
    /**
     * Bit flags that the caller ORs into one mask.
     */
    public enum UpdateStrategy {
        START_UP(1),
        PERIODIC(2),
        HOT_RELOAD(4),
        NETWORK_RECONNECT(8);

        private final int value;

        UpdateStrategy(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private FullReqResultListener fullReqResultListener;

    public FullReqResultListener getFullReqResultListener() {
        return fullReqResultListener;
    }

    /**
     * Only the full-request listener is kept: the rest would go with requests to the config
     * server, and none is sent here.
     */
    public static class Builder {
        private final RDeliverySetting setting = new RDeliverySetting();

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setAppKey(String appKey) {
            return this;
        }

        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setIsDebugPackage(boolean isDebugPackage) {
            return this;
        }

        public Builder setUpdateStrategy(int updateStrategy) {
            return this;
        }

        public Builder setUpdateInterval(int updateInterval) {
            return this;
        }

        public Builder setBundleId(String bundleId) {
            return this;
        }

        public Builder setHostAppVersion(String hostAppVersion) {
            return this;
        }

        public Builder setDevModel(String devModel) {
            return this;
        }

        public Builder setDevManufacturer(String devManufacturer) {
            return this;
        }

        public Builder setAndroidSystemVersion(String androidSystemVersion) {
            return this;
        }

        public Builder setIs64BitCpu(boolean is64BitCpu) {
            return this;
        }

        public Builder setEnableDetailLog(boolean enableDetailLog) {
            return this;
        }

        public Builder setFullReqResultListener(FullReqResultListener listener) {
            setting.fullReqResultListener = listener;
            return this;
        }

        public Builder setCustomProperties(Map<String, String> customProperties) {
            return this;
        }

        public RDeliverySetting build() {
            return setting;
        }
    }
}
