/*
 * The result is not read, so every opened notification leads to the same screen.
 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application context
 * rather than from an activity.
 */
package com.braderel.utility

import android.content.Intent
import com.braderel.activity.MainActivity
import com.braderel.base.MyApplication
import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal

/**
 * Opens the main screen when the user opens a push notification.
 */
class OneSignalNotificationOpenHandler : OneSignal.NotificationOpenedHandler {
    override fun notificationOpened(result: OSNotificationOpenResult?) {
        val context = MyApplication.instance!!
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
