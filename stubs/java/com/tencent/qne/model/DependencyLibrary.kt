// Stand-in for the NPU runtime's list of libraries a backend needs; the runtime can't be had here.
// A library is ready when the host's resource hook has its file.
package com.tencent.qne.model

import com.tencent.qne.delegate.IQneShiplyDelegate
import com.tencent.qne.util.SoLoadStatus
import java.io.File

internal enum class DependencyLibrary(val resourceId: String) {
    NCNN_COMMON("qne_so_ncnn_common");

    // The file is used where the host keeps it, so nothing is unpacked into unzipPath.
    fun prepare(shiply: IQneShiplyDelegate, unzipPath: String): SoLoadStatus {
        val path = shiply.getResourcePath(resourceId)
        return if (path != null && File(path).isFile) {
            SoLoadStatus(true, path)
        } else {
            SoLoadStatus(false, "$resourceId not found")
        }
    }
}
