/*
 * Typed reads and writes over the private user_data preferences file. Writes use apply, so they
 * are queued to disk and not awaited.
 */
package com.braderel.utility

import android.content.Context
import android.content.SharedPreferences

class StoreUserData(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("user_data", Context.MODE_PRIVATE)

    /**
     * A missing key reads as "", 0 or false, and cannot be told apart from a stored value of the
     * same kind.
     */
    fun getString(key: String): String? = preferences.getString(key, "")

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getInt(key: String): Int = preferences.getInt(key, 0)

    fun setInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, false)

    fun setBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
