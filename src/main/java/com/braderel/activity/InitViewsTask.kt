/*
 * A suspend block that runs MainActivity's start-up work in order. It calls getUpdates, then runs
 * SaveShareDataTask inside the IO dispatcher, then initBilling, and finally sets the settings menu
 * icon according to whether an update is available.
 */
package com.braderel.activity

import com.braderel.R
import com.braderel.base.MyApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InitViewsTask(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.getUpdates()

        // Share data is saved off the main thread
        withContext(Dispatchers.IO) {
            activity.SaveShareDataTask().execute()
        }

        activity.initBilling()

        try {
            // No icon is set while menu is null. The catch also covers a missing action_settings
            // item.
            if (activity.menu != null) {
                activity.menu!!.findItem(R.id.action_settings).setIcon(if (MyApplication.instance!!.isUpdateAvailable()) R.drawable.ic_settings_update else R.drawable.ic_settings)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
