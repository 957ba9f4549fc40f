// Stand-in for PRDownloader (com.downloader.PRDownloader): a real download handed on to OkHttp. The
// request runs on a background thread and writes dirPath/fileName (through a ".temp" file); the
// listener is told the outcome on the main looper.
package com.downloader

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

object PRDownloader {
    internal val client by lazy { OkHttpClient() }

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String): DownloadRequestBuilder =
        DownloadRequestBuilder(url, dirPath, fileName)
}

class DownloadRequestBuilder internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    fun build(): DownloadRequest = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    fun start(listener: OnDownloadListener) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val error = fetch()
            mainHandler.post {
                if (error == null) listener.onDownloadComplete() else listener.onError(error)
            }
        }.start()
    }

    /** Downloads into the target file; returns null on success, else what went wrong. */
    private fun fetch(): Error? {
        val target = File(dirPath, fileName)
        val temp = File(dirPath, "$fileName.temp")
        try {
            PRDownloader.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return Error(true, false, response.code(), null)
                target.parentFile?.mkdirs()
                temp.outputStream().use { out -> response.body()!!.byteStream().copyTo(out) }
            }
            if (!temp.renameTo(target)) throw IOException("Cannot move $temp to $target")
            return null
        } catch (e: Exception) {
            temp.delete()
            return Error(false, true, 0, e)
        }
    }
}
