// Stand-in for the NPU runtime's table of Kirin chips; the runtime can't be had here. It names the
// chips and knows no device models, so detection keeps its fallback.
package com.tencent.qne.model

internal object Kirin_9000S : KirinProcessor("kirin9000s", emptyList())

internal object Kirin_9010 : KirinProcessor("kirin9010", emptyList())
