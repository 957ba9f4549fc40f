// Stand-in for Play Core 1.x (com.google.android.play.core.install.model.AppUpdateType).
package com.google.android.play.core.install.model

object AppUpdateType {
    const val FLEXIBLE = 0
    const val IMMEDIATE = 1
}
