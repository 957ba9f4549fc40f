package com.braderel.utility

import android.content.Context
import android.net.ConnectivityManager
import com.braderel.base.MyApplication

object NetworkConnectivity {
    fun isConnected(): Boolean {
        val manager = MyApplication.instance!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
