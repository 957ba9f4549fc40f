/*
 * Logs a successful review flow under the ==>TestData debug tag, ignoring the result.
 */
package com.braderel.base

import android.util.Log
import com.google.android.play.core.tasks.OnSuccessListener

object ReviewFlowSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        Log.d("==>TestData", "1. In-App Review: SUCCESS")
    }
}
