package com.braderel.utility

import com.braderel.model.ModuleContent

object UrlUtils {
    // full URL of the app share image from the settings document
    fun getShareImage(appshare: ModuleContent.Data.Appshare): String =
        appshare.image.folder_path + appshare.image.name
}
