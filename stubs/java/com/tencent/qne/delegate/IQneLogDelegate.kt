// Stand-in for the NPU runtime's log hook; the runtime can't be had here.
package com.tencent.qne.delegate

interface IQneLogDelegate {
    fun print(level: Level, tag: String, msg: String, tr: Throwable?)
}
