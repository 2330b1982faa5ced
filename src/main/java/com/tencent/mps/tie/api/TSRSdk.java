/*
 * Singleton facade over a native image-enhancement engine. The static initializer loads two native
 * libraries and records whether each load succeeded. init creates a native object whose handle is
 * kept in mTsrSdk, and deInit destroys it and resets state so init can run again. The offline init
 * reads a license file, verifies it synchronously and returns a status. The online init returns
 * nothing and stores a static callback, which onLicenseStatusCb later feeds. Both inits set the
 * shared LogUtils.logger, and init and deInit synchronize on the instance.
 */
package com.tencent.mps.tie.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tencent.mps.tie.hide.LogUtils;
import com.tencent.mps.tie.hide.QneWrapHelper;
import com.tencent.mps.tie.hide.Resolution;
import com.tencent.mps.tie.hide.ShiplyHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class TSRSdk {
    private static final String TAG = "TSRSdk";

    /**
     * Both flags start true and are cleared only when a load fails. Only the tsrsdk flag gates
     * init and deInit; the TNN flag is only reported through isTNNLoadLibrarySuccess.
     */
    private static boolean sIsTNNLoadLibrarySuccess = true;
    private static boolean sIsTSRSdkLoadLibrarySuccess = true;

    static {
        try {
            System.loadLibrary("TNN");
            Log.i(TAG, "load libTNN.so success!");
        } catch (Throwable t) {
            sIsTNNLoadLibrarySuccess = false;
            Log.e(TAG, "load libTNN.so failed! e=" + t.getMessage());
        }

        try {
            System.loadLibrary("tsrsdk");
            Log.i(TAG, "load libtsrsdk.so success!");
        } catch (Throwable t) {
            sIsTSRSdkLoadLibrarySuccess = false;
            Log.e(TAG, "load libtsrsdk.so failed! e=" + t.getMessage());
        }
    }

    public enum TSRSdkLicenseStatus {
        UNKNOWN(0, "Unknown"),
        INTERNAL_ERR(1, "Internal Error"),
        APPINFO_NOT_MATCHED(2, "App Info Not Matched"),
        TRIALS(3, "Trials"),
        ERROR_INVALID(4, "Invalid Error"),
        DEVICE_COUNT_EXCEEDED(5, "Device Count Exceeded"),
        NO_AVAILABLE_AUTH(6, "No Available Auth"),
        EXPIRES(7, "Expires"),
        SDK_FEATURE_NOT_MATCHED(8, "SDK Feature Not Matched"),
        SIGN_NOT_MATCHED(9, "Sign Not Matched"),
        DEVID_NOT_MATCHED(10, "Devid Not Matched"),
        UNAVAILABLE(11, "Unavailable"),
        AVAILABLE(12, "Verify successful");
        private final int code;
        private final String description;

        TSRSdkLicenseStatus(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear scan over values(). Because code is an Integer, == unboxes it, so a null argument
         * throws NullPointerException. A code outside 0 to 12 throws IllegalArgumentException,
         * which propagates out of init and onLicenseStatusCb.
         */
        public static TSRSdkLicenseStatus findEnumByCode(Integer code) {
            for (TSRSdkLicenseStatus enumItem : TSRSdkLicenseStatus.values()) {
                if (enumItem.getCode() == code) {
                    return enumItem;
                }
            }

            throw new IllegalArgumentException("code is not support");
        }

        /**
         * Returns the description, not the constant name, so AVAILABLE logs as "Verify
         * successful".
         */
        @Override
        public String toString() {
            return description;
        }
    }

    private Context mContext;
    /**
     * Handle from nativeCreateTsrSdk; 0 means no native object, which is deInit's already-released
     * check.
     */
    private long mTsrSdk;
    /**
     * Makes a second init on the same instance return early; only deInit clears it.
     */
    private boolean mIsInit;

    /**
     * The offline init passes OFFLINE and the callback init passes ONLINE_CDN_SPEEDUP.
     */
    private static final int SDK_LICENSE_AUTH_MODE_OFFLINE = 0;
    private static final int SDK_LICENSE_AUTH_MODE_ONLINE = 1;
    private static final int SDK_LICENSE_AUTH_MODE_ONLINE_CDN_SPEEDUP = 2;

    public interface TSRSdkLicenseVerifyResultCallback {
        void onTSRSdkLicenseVerifyResult(TSRSdkLicenseStatus result);
    }

    /**
     * Static, set by the callback init and cleared by deInit; onLicenseStatusCb reads it without
     * taking the instance lock.
     */
    private static TSRSdkLicenseVerifyResultCallback sStatusListener;

    public synchronized TSRSdkLicenseStatus init(Context context, long appId, String licenseFileAbsolutePath,
            TSRLogger logger) {
        // The logger check runs before any state changes; a null context then throws
        // NullPointerException at getApplicationContext.
        if (logger == null) {
            throw new IllegalArgumentException("TsrLogger must not be null!");
        }

        mContext = context.getApplicationContext();
        LogUtils.logger = logger;

        if (!sIsTSRSdkLoadLibrarySuccess) {
            LogUtils.logError(TAG, "init() failed! libtsrsdk.so was not successfully loaded.");
            return TSRSdkLicenseStatus.INTERNAL_ERR;
        }

        // A repeat call returns AVAILABLE without reading or verifying any license, whatever the
        // first verification returned.
        if (mIsInit) {
            LogUtils.logInfo(TAG, "TsrSdk is already initialize.");
            return TSRSdkLicenseStatus.AVAILABLE;
        }
        mIsInit = true;

        LogUtils.logInfo(TAG, "version=2.0.1, build_num=381, time=20250620_1501, " +
                "git=db8a945f7, appId = " + appId);

        // Hands over a lambda that initializes QneWrapHelper with the application context;
        // ShiplyHelper decides when it runs.
        ShiplyHelper.instance.init(mContext, () -> QneWrapHelper.initQne(mContext));
        createNativeTsrSdk();

        // Offline mode always passes the cache directory, with "/" appended to the File's path;
        // the callback init passes it only when memory and API level allow.
        String OpenCLRootPath = context.getExternalFilesDir("opencl_cache/") + "/";
        nativeInitTsrSdk(mTsrSdk, SDK_LICENSE_AUTH_MODE_OFFLINE, appId, -1, "com.tencent.mps:tie-client",
                Long.parseLong("2"), getCpuName(), OpenCLRootPath);

        // The native object and mIsInit are already set, so a missing license returns UNAVAILABLE
        // and the SDK stays initialized until deInit.
        byte[] licence = loadLicenseWithPath(licenseFileAbsolutePath);
        if (licence == null) {
            return TSRSdkLicenseStatus.UNAVAILABLE;
        }

        // The native int result is mapped by code, e.g. 12 becomes AVAILABLE and 7 becomes
        // EXPIRES.
        return TSRSdkLicenseStatus.findEnumByCode(nativeVerifyLicence(mTsrSdk, licence));
    }

    public synchronized void init(Context context, long appId, int authId, TSRSdkLicenseVerifyResultCallback callback,
            TSRLogger logger) {
        if (logger == null) {
            throw new IllegalArgumentException("TSRLogger must not be null!");
        }

        mContext = context.getApplicationContext();
        LogUtils.logger = logger;

        if (!sIsTSRSdkLoadLibrarySuccess) {
            LogUtils.logError(TAG, "init() failed! libtsrsdk.so was not successfully loaded.");
            // Only this failure path calls back synchronously. An already initialized instance
            // returns without calling back, and other results arrive through onLicenseStatusCb.
            callback.onTSRSdkLicenseVerifyResult(TSRSdkLicenseStatus.INTERNAL_ERR);
            return;
        }

        if (mIsInit) {
            LogUtils.logInfo(TAG, "TSRSdk is already initialize.");
            return;
        }
        mIsInit = true;

        LogUtils.logInfo(TAG, "version=2.0.1, build_num=381, time=20250620_1501, " +
                "git=db8a945f7, appId = " + appId + ", authId = " + authId);

        ShiplyHelper.instance.init(mContext, () -> QneWrapHelper.initQne(mContext));
        createNativeTsrSdk();
        // Stored before nativeInitTsrSdk is called, so the listener is in place from that call
        // onward.
        sStatusListener = callback;

        // The OpenCL cache is only used with at least 4 GB of total memory on API 26+.
        String OpenCLRootPath = null;
        // getMemoryInfo reuses Resolution: width is total memory in whole GB, rounded up, and
        // height is available memory in MB. mContext was just set, so this does not return null
        // here.
        Resolution resolution = getMemoryInfo();
        // A device with 3.2 GB total rounds up to 4 and qualifies. Below API 26, or below 4 GB,
        // the path stays null.
        if (resolution != null && resolution.width >= 4 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OpenCLRootPath = context.getExternalFilesDir("opencl_cache/") + "/";
        }
        nativeInitTsrSdk(mTsrSdk, SDK_LICENSE_AUTH_MODE_ONLINE_CDN_SPEEDUP, appId, authId,
                "com.tencent.mps:tie-client", Long.parseLong("2"), getCpuName(), OpenCLRootPath);
    }

    private TSRSdk() {
    }

    private void createNativeTsrSdk() {
        // LogUtils.logger was already set by init before native logging starts here.
        LogUtils.startNativeLogging();

        mTsrSdk = nativeCreateTsrSdk();

        // A zero handle counts as creation failure and throws out of init.
        if (mTsrSdk == 0) {
            throw new RuntimeException("nativeCreateTsrSdk() failed");
        }
    }

    public static TSRSdk getInstance() {
        return SingletonHolder.instance;
    }
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    public static final class SingletonHolder {
        public static final TSRSdk instance = new TSRSdk();
    }

    public static boolean isTNNLoadLibrarySuccess() {
        return sIsTNNLoadLibrarySuccess;
    }

    public static boolean isTSRSdkLoadLibrarySuccess() {
        return sIsTSRSdkLoadLibrarySuccess;
    }

    private static native long nativeCreateTsrSdk();

    private static native void nativeInitTsrSdk(long sdk, int authMode, long appId, int authId, String packageName,
            long deviceId, String platform, String openClCacheRootDir);

    private static native int nativeVerifyLicence(long sdk, byte[] licence);

    private static native void nativeDestroyTsrSdk(long sdk);

    /**
     * The sdk argument is ignored; only the code is mapped and forwarded.
     */
    private static void onLicenseStatusCb(long sdk, int code) {
        TSRSdkLicenseStatus licenseStatus = TSRSdkLicenseStatus.findEnumByCode(code);
        LogUtils.logInfo(TAG, "onLicenseStatusCb " + licenseStatus);

        // Reading the static field into a local means a concurrent deInit that clears it cannot
        // null it between the check and the call.
        TSRSdkLicenseVerifyResultCallback listener = sStatusListener;
        if (listener != null) {
            listener.onTSRSdkLicenseVerifyResult(licenseStatus);
        } else {
            LogUtils.logWarn(TAG, "SdkLicenseVerifyResultCallback is null");
        }
    }

    public synchronized void deInit() {
        if (!sIsTSRSdkLoadLibrarySuccess) {
            LogUtils.logError(TAG, "deInit() failed! libtsrsdk.so was not successfully loaded.");
            return;
        }

        // A zero handle means nothing to destroy, so repeated deInit calls just log.
        if (mTsrSdk == 0) {
            LogUtils.logInfo(TAG, "TsrSdk has been released.");
            return;
        }

        nativeDestroyTsrSdk(mTsrSdk);
        // Clearing the handle, flag, context and listener lets a later init start over.
        mTsrSdk = 0;
        mIsInit = false;
        mContext = null;
        sStatusListener = null;
    }

    public Resolution getMemoryInfo() {
        if (mContext == null) {
            LogUtils.logWarn(TAG, "getMemoryInfo failed!");
            return null;
        }

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);

        // For example, a totalMem of 6,000,000,000 bytes is about 5.59 GiB, and ceil gives 6. An
        // availMem of 2,147,483,648 bytes gives 2048 MB.
        int width = (int) Math.ceil(memoryInfo.totalMem / 1024.0 / 1024 / 1024);
        int height = (int) (memoryInfo.availMem / 1024 / 1024);
        LogUtils.logInfo(TAG, "Device total memory: " + width + " GB, available memory: "
                + height + " MB");

        Resolution result = new Resolution(width, height);
        return result;
    }

    public String getSdkVersion() {
        return "Tencent Image Enhancement v2.0.1-381-db8a945f7";
    }

    private String getCpuName() {
        String cpuName = "";
        try {
            // SystemProperties is not public API, so it is reached by reflection. Any failure is
            // logged, and the method returns whatever cpuName holds, the empty string if no
            // property was read.
            Class c = Class.forName("android.os.SystemProperties");
            Method method = c.getMethod("get", String.class);
            // Two specific brands read a brand-specific property; every other brand reads
            // ro.board.platform.
            switch (Build.BRAND) {
                case "vivo":
                    cpuName = (String) (method.invoke(null, "ro.vivo.product.platform"));
                    break;
                case "Xiaomi":
                    cpuName = (String) (method.invoke(null, "ro.soc.model"));
                    break;
                default:
                    cpuName = (String) (method.invoke(null, "ro.board.platform"));
            }

            String cpuNameInfo = "Platform: " + cpuName;
            TSRLogger tiLogger = LogUtils.logger;

            if (tiLogger != null) {
                tiLogger.logWithLevel(3, TAG, cpuNameInfo);
            }
        } catch (Exception e) {
            LogUtils.logError(TAG, "Failed to get cpu name" + e.getMessage());
        }
        return cpuName;
    }

    private byte[] loadLicenseWithPath(String path) {
        File file = new File(path);

        // A missing path or a directory yields null, which init maps to UNAVAILABLE.
        if (!file.exists() || !file.isFile()) {
            LogUtils.logWarn(TAG, "File not found or not a file.");
            return null;
        }

        StringBuilder contentBuilder = new StringBuilder();
        // The reader decodes with the platform default charset, but the result is re-encoded as
        // UTF-8.
        try (FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {

            String line;
            // readLine strips line terminators and each line gets "\n" appended, so CRLF endings
            // become LF and a last line without a newline gains one.
            while ((line = bufferedReader.readLine()) != null) {
                contentBuilder.append(line).append("\n");
            }

            return contentBuilder.toString().getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.logError(TAG, "CheckLocalLicenseFIle failed:" + e.getMessage());
        }

        return null;
    }
}
