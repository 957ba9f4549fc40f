// Stand-in for PRDownloader (com.downloader.Error): why a download failed, either an HTTP answer
// other than success (server error, with its code) or a connection/file failure (with its exception).
package com.downloader

class Error internal constructor(
    val isServerError: Boolean,
    val isConnectionError: Boolean,
    val responseCode: Int,
    val connectionException: Throwable?
)
