/*
 * Callback contract reporting a connectivity change as a boolean.
 */
package com.braderel.checkinternet

interface DroidListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}
