/*
 * Process-wide singleton that creates the RDelivery remote-config client once and answers whether
 * the allowQne switch is on. init builds settings from device properties and a detected SoC model,
 * prepares MMKV storage, then creates the client. isAllowQne returns false until that client
 * exists. Success of the full config fetch reaches the caller's InitListener through
 * FullReqListenerAdapter.
 */
package com.tencent.mps.tie.hide;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.rdelivery.DependencyInjector;
import com.tencent.rdelivery.RDelivery;
import com.tencent.rdelivery.RDeliverySetting;
import com.tencent.rdelivery.dependencyimpl.HandlerTask;
import com.tencent.rdelivery.dependencyimpl.HttpsURLConnectionNetwork;
import com.tencent.rdelivery.dependencyimpl.MmkvStorage;
import com.tencent.rdelivery.dependencyimpl.MmkvStorageKt;
import com.tencent.rdelivery.dependencyimpl.SystemLog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 配置初始化
 */
public final class ShiplyHelper {
    public static final ShiplyHelper instance = new ShiplyHelper();
    public final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Null until init reaches RDelivery.create; isAllowQne and QneModelSelector check it for null
     * before use.
     */
    public RDelivery rDelivery;

    public interface InitListener {

        void onSuccess();

    }

    /**
     * 初始化，这里调用一次就行了
     */
    public void init(Context context, final InitListener listener) {
        // getAndSet lets exactly one caller proceed even under concurrent calls. Later calls
        // return at once and their listener is never called, even if the first init threw partway
        // through.
        if (initStarted.getAndSet(true)) {
            return;
        }

        int updateStrategy = 0;
        // Each strategy contributes its own value, and the OR combines all four into one mask for
        // setUpdateStrategy.
        updateStrategy |= RDeliverySetting.UpdateStrategy.START_UP.getValue();
        updateStrategy |= RDeliverySetting.UpdateStrategy.PERIODIC.getValue();
        updateStrategy |= RDeliverySetting.UpdateStrategy.HOT_RELOAD.getValue();
        updateStrategy |= RDeliverySetting.UpdateStrategy.NETWORK_RECONNECT.getValue();

        // 附加自定义属性
        String socModel = "Unknown";
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection; any
            // failure is logged and leaves the "Unknown" default.
            Class<?> sysPropsClass = Class.forName("android.os.SystemProperties");
            Method getMethod = sysPropsClass.getMethod("get", String.class);
            String result = (String) getMethod.invoke(null, "ro.soc.model");
            if (!TextUtils.isEmpty(result)) {
                socModel = result;
            }
        } catch (Exception e) {
            LogUtils.logWarn("DeviceUtils", "getSystemProperty exception: " + e.getMessage());
        }
        // The default is uppercased too, so an unreadable property is sent as UNKNOWN.
        socModel = socModel.toUpperCase();
        LogUtils.logInfo("ShiplyHelper", "init socModel=" + socModel);
        Map<String, String> customProperties = new HashMap<>();
        customProperties.put("socModel", socModel);

        RDeliverySetting setting = new RDeliverySetting.Builder()
            // 把 appId 和 appKey 替换成你的
            .setAppId("YOUR_APP_ID")
            .setAppKey("YOUR_APP_KEY")
            .setUserId("123456")
            .setIsDebugPackage(false)
            .setUpdateStrategy(updateStrategy)
            .setUpdateInterval(60)
            .setBundleId("com.tencent.mps.tie")
            .setHostAppVersion("2.0.1")
            .setDevModel(Build.MODEL)
            .setDevManufacturer(Build.MANUFACTURER)
            .setAndroidSystemVersion(String.valueOf(Build.VERSION.SDK_INT))
            .setIs64BitCpu(true)
            // 开启详细日志
            .setEnableDetailLog(true)
            // 调用拉取时，全部结果回调
            .setFullReqResultListener(new FullReqListenerAdapter(listener))
            .setCustomProperties(customProperties)
            .build();

        // MMKV is initialised under the app's files directory before RDelivery.create, which
        // receives an MMKV storage factory.
        String mmkvRootDir = context.getFilesDir().getAbsolutePath() + "/mmkv";
        MmkvStorageKt.initMMKV(mmkvRootDir);
        rDelivery = RDelivery.create(
            context,
            setting,
            new DependencyInjector(
                new HttpsURLConnectionNetwork(context),
                new MmkvStorage.MmkvStorageFactory(),
                new HandlerTask(),
                new SystemLog()
            ),
            () -> Log.d("ShiplyHelper", "LocalDataInitListener onInitFinish")
        );


    }

    public static boolean isAllowQne() {
        RDelivery rDelivery = instance.rDelivery;
        return rDelivery != null && rDelivery.isOnByKey("allowQne", false, true);
    }

}
