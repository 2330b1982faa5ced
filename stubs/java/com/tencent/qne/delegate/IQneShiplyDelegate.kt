// Stand-in for the NPU runtime's resource hook, through which the host app hands it model and
// library files; the runtime can't be had here.
package com.tencent.qne.delegate

interface IQneShiplyDelegate {
    /**
     * The local path of the resource with this id, or null when the host has none.
     */
    fun getResourcePath(resourceId: String): String?
}
