/*
 * Reports whether the app currently has a connected network.
 */
package com.braderel.utility

import com.braderel.base.MyApplication

object NetworkConnectivity {
    fun isConnected(): Boolean = Utils.isNetworkAvailable(MyApplication.instance!!)
}
