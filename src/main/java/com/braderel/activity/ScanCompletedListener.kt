/*
 * Media scan callback that ignores both the scanned path and its uri.
 */
package com.braderel.activity

import android.media.MediaScannerConnection
import android.net.Uri

object ScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
    }
}
