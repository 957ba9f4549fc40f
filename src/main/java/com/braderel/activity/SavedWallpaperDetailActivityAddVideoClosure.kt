package com.braderel.activity

import android.media.MediaScannerConnection
import android.net.Uri

object SavedWallpaperDetailActivityAddVideoClosure : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
    }
}
