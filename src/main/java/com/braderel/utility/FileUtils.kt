package com.braderel.utility

import android.content.Context
import java.io.File

object FileUtils {
    // the app's own media folder, under its private files folder
    fun getInternalMediaDir(context: Context): File {
        val dir = File(context.filesDir, "media")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
