/*
 * Describes a compute backend by class name, engine name and dependency libraries, and builds
 * model resource names from a resource id plus a suffix. prepareDependency starts every
 * dependency's prepare concurrently on the IO dispatcher, waits for all of them, logs the elapsed
 * time, and returns true only if none failed.
 */
package com.tencent.qne.model

import com.tencent.qne.delegate.IQneShiplyDelegate
import com.tencent.qne.util.Logger
import com.tencent.qne.util.deleteDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal sealed class Backend(
    val className: String,
    val name: String,
    val dependency: List<DependencyLibrary>,
    private val preferredResourceSuffix: String? = null,
    private val fallbackResourceSuffix: String,
) {
    // Fetches all dependency libraries in parallel; on any failure the unzip directory is removed
    suspend fun prepareDependency(shiply: IQneShiplyDelegate, unzipPath: String): Boolean = withContext(Dispatchers.IO) {
        val startTs = System.currentTimeMillis()
        val jobs = dependency.map { async { it.prepare(shiply, unzipPath) } }
        val results = jobs.awaitAll()
        val cost = System.currentTimeMillis() - startTs
        // A single failed result fails the whole backend; an empty dependency list yields no
        // results, so it counts as success.
        val failed = results.any { !it.success }
        Logger.i(TAG, "fetch $className dependency:$dependency, cost:$cost")
        if (failed) {
            Logger.e(TAG, "fetch so fail, results:$results")
            deleteDirectory(unzipPath)
        }
        !failed
    }

    fun preferredResource(resourceId: String): String? {
        // A null or empty preferred suffix returns null, leaving callers fallbackResource;
        // resourceId "seg" with suffix "gpu" gives "qne_model_seg_gpu".
        return if (preferredResourceSuffix?.isNotEmpty() == true) {
            "qne_model_${resourceId}_${preferredResourceSuffix}"
        } else null
    }

    fun fallbackResource(resourceId: String): String {
        return "qne_model_${resourceId}_${fallbackResourceSuffix}"
    }

    companion object {
        private const val TAG = "[qne]Backend"
    }
}
