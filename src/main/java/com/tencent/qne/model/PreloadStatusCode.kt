/*
 * Preload outcome codes, each with a distinct integer value from 0 to 6.
 */
package com.tencent.qne.model

enum class PreloadStatusCode(val value: Int) {
    DownloadSuccess(0),
    NotNeedDownload(1),
    DownloadOrCheckFail(2),
    CreateDirFail(3),
    UnzipFail(4),
    OtherFail(5),
    CheckNetworkFail(6),
}
