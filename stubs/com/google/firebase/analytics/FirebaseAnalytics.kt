// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): sends nothing,
// it records the screens it is told about.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context

class FirebaseAnalytics private constructor() {

    /** Every setCurrentScreen call, oldest first: screen name to screen class. */
    val screens = ArrayList<Pair<String?, String>>()

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        screens.add(Pair(screenName, screenClassOverride ?: activity.javaClass.simpleName))
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics {
            if (instance == null) instance = FirebaseAnalytics()
            return instance!!
        }
    }
}
