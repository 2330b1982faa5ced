/*
 * Picks a Kirin hardware name by matching Build.MODEL against Kirin_9000S's models, then
 * Kirin_9010's, returning the given fallback when neither matches.
 */
package com.tencent.qne.model

import android.os.Build

internal sealed class KirinProcessor (
    val hardware: String,
    val models: List<String>
)

fun detectKirinHardware(fallback: String): String {
    var hardware: String = fallback
    if (Build.MODEL in Kirin_9000S.models) {
        hardware = Kirin_9000S.hardware
    } else if (Build.MODEL in Kirin_9010.models) {
        hardware = Kirin_9010.hardware
    }
    return hardware
}
