// Stand-in for the NPU runtime's load result; the runtime can't be had here.
package com.tencent.qne.util

data class SoLoadStatus(val success: Boolean, val message: String)
