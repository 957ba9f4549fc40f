// Stand-in for Play Core 1.x (com.google.android.play.core.install.model.InstallStatus).
package com.google.android.play.core.install.model

object InstallStatus {
    const val UNKNOWN = 0
    const val FAILED = 5
    const val CANCELED = 6
    const val DOWNLOADED = 11
}
