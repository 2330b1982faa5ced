package com.tencent.mps.tie.qnewrap

/**
 * Mutable parameter bag passed to the native model and benchmark calls.
 */
data class ModelConfig(
    var id: String = "",
    var width: Int = 0,
    var height: Int = 0,
    var channel: Int = 1,
    var scale: Int = 1,
    var inferenceTime: Int = 0
)
