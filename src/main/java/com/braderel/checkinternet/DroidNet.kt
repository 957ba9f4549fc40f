/*
 * init creates the single instance from the application context. Construction registers a receiver
 * for connectivity broadcasts, and nothing here unregisters it. Each broadcast rereads the state
 * through Utils.isNetworkAvailable. stateChanged passes on only real changes and keeps the last
 * value in isConnected. Listeners are deduplicated and notified over a copy of the list, so a
 * listener may remove itself during its callback.
 */
package com.braderel.checkinternet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.braderel.utility.Utils

// tells its listeners whether the device has a network, from the system's connectivity broadcasts
class DroidNet private constructor(private val context: Context) {
    private val listeners = ArrayList<DroidListener>()
    /**
     * This and the other field initializers run before the init block registers the receiver, so
     * no broadcast can see them unset.
     */
    private var isConnected = readState()

    // a new state is passed on to every listener when it differs from the last one
    private val stateChanged = object : TaskFinished<Boolean> {
        override fun onTaskFinished(data: Boolean) {
            // If the stored state is true, a broadcast reading true does nothing and one reading
            // false notifies every listener with false.
            if (data == isConnected) return
            isConnected = data
            for (listener in ArrayList(listeners)) listener.onInternetConnectivityChanged(data)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stateChanged.onTaskFinished(readState())
        }
    }

    init {
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun readState(): Boolean = Utils.isNetworkAvailable(context)

    fun addInternetConnectivityListener(listener: DroidListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
        // The listener gets the current state at once, even when it was already registered. This
        // read does not update isConnected.
        listener.onInternetConnectivityChanged(readState())
    }

    fun removeInternetConnectivityChangeListener(listener: DroidListener) {
        listeners.remove(listener)
    }

    companion object {
        var instance: DroidNet? = null
            private set

        fun init(context: Context): DroidNet {
            // Identity check: the instance is reused only when it was built with this same
            // application context object.
            if (instance?.context !== context.applicationContext) instance = DroidNet(context.applicationContext)
            return instance!!
        }
    }
}
