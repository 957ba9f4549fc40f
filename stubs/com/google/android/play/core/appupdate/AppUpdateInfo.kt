// Stand-in for Play Core 1.x (com.google.android.play.core.appupdate.AppUpdateInfo): what the store
// says about an update of this app.
package com.google.android.play.core.appupdate

import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateInfo internal constructor(private val availability: Int, private val status: Int) {
    fun updateAvailability(): Int = availability

    fun installStatus(): Int = status

    /** Any type is allowed only while an update is available. */
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = availability == UpdateAvailability.UPDATE_AVAILABLE
}
