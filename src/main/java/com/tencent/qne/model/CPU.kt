/*
 * CPU backend with one NCNN dependency and only a fallback suffix.
 */
package com.tencent.qne.model

internal object CPU : Backend(
    "CPU",
    "NCNN",
    listOf(DependencyLibrary.NCNN_COMMON),
    null,
    "ncnn"
)
