// Stand-in for the NPU runtime's logger; the runtime can't be had here. Lines go to the log hook
// given at setup.
package com.tencent.qne.util

import com.tencent.qne.delegate.IQneLogDelegate
import com.tencent.qne.delegate.Level

object Logger {
    @Volatile
    var delegate: IQneLogDelegate? = null

    fun i(tag: String, msg: String) {
        delegate?.print(Level.INFO, tag, msg, null)
    }

    fun e(tag: String, msg: String) {
        delegate?.print(Level.ERROR, tag, msg, null)
    }
}
