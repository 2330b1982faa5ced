// Stand-in for the NPU runtime's entry point; the runtime and an NPU can't be had here. Setup finds
// no NPU backend (QneInterpreter has none) and reports that its libraries were not loaded.
package com.tencent.qne

import android.app.Application
import com.tencent.qne.delegate.IQneLogDelegate
import com.tencent.qne.delegate.IQneShiplyDelegate
import com.tencent.qne.util.Logger
import com.tencent.qne.util.SoLoadStatus

object QneSDK {
    private const val TAG = "[qne]QneSDK"

    fun setup(application: Application, shiply: IQneShiplyDelegate, log: IQneLogDelegate): SoLoadStatus {
        Logger.delegate = log
        Logger.e(TAG, "setup: no NPU backend on this device")
        return SoLoadStatus(false, "no NPU backend")
    }
}
