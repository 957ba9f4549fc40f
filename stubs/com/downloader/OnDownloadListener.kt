// Stand-in for PRDownloader (com.downloader.OnDownloadListener): told on the main thread how a
// download ended.
package com.downloader

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}
