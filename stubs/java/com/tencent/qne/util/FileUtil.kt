// Stand-in for the NPU runtime's file helper; the runtime can't be had here.
package com.tencent.qne.util

import java.io.File

fun deleteDirectory(path: String): Boolean = File(path).deleteRecursively()
