/*
 * Logs a failed review flow; the exception is neither logged nor rethrown.
 */
package com.braderel.base

import android.util.Log
import com.google.android.play.core.tasks.OnFailureListener

object ReviewFlowFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        // In-App Review flow failed.
        Log.d("==>TestData", "1. In-App Review: FAILED")
    }
}
