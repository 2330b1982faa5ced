package com.tencent.mps.tie.qnewrap;

import android.app.Application;

import androidx.annotation.NonNull;

import com.tencent.qne.delegate.IQneShiplyDelegate;

import java.io.File;

/**
 * Serves QNE resources from the app's own storage instead of downloading them. AssetCopier puts
 * the bundled models under filesDir/QNE/models, and a resource id is looked up there as a file
 * name.
 */
public final class LocalModelShiplyDelegate implements IQneShiplyDelegate {
    private static final String TAG = "LocalModelShiplyDelegate";

    private final File mModelDir;

    public LocalModelShiplyDelegate(Application application) {
        mModelDir = new File(application.getFilesDir(), "QNE/models");
    }

    /**
     * Returns null when no file of that name was copied, so the caller treats the resource as
     * missing.
     */
    @Override
    public String getResourcePath(@NonNull String resourceId) {
        File file = new File(mModelDir, resourceId);
        if (!file.isFile()) {
            LogUtils.logInfo(TAG, "getResourcePath() " + resourceId + " not found in " + mModelDir);
            return null;
        }
        return file.getAbsolutePath();
    }
}
