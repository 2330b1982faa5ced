// Stand-in for the NPU runtime's interpreter; the runtime and an NPU can't be had here, so no
// device has an NPU backend.
package com.tencent.qne.model

internal object QneInterpreter {
    fun getNpuBackend(): Backend? = null
}
