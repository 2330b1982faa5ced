// Stand-in for the NPU runtime's log levels; the runtime can't be had here.
package com.tencent.qne.delegate

enum class Level {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
