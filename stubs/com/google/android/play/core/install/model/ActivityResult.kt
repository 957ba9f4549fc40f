// Stand-in for Play Core 1.x (com.google.android.play.core.install.model.ActivityResult).
package com.google.android.play.core.install.model

object ActivityResult {
    const val RESULT_IN_APP_UPDATE_FAILED = 1
}
