package com.braderel.utility

import android.content.Context
import android.provider.Settings
import java.util.UUID

object AndroidDeviceIdentifier {
    // ANDROID_ID when the system has one, else the id stored before, else a new random id
    fun getUniqueDeviceIdentifier(context: Context): String? {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrEmpty()) return androidId
        val stored = StoreUserData(context).getString("ANDROID_DEVICE_TOKEN")
        return if (!stored.isNullOrEmpty()) stored else UUID.randomUUID().toString()
    }
}
