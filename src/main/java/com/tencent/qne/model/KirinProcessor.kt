package com.tencent.qne.model

/**
 * Each subclass holds a hardware name and a list of device model names.
 */
internal sealed class KirinProcessor (
    val hardware: String,
    val models: List<String>
)
