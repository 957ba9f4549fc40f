/*
 * Review-flow completion listener that logs under the ==>TestData tag, whether the task succeeded
 * or failed.
 */
package com.braderel.base

import android.util.Log
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

object ReviewFlowCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        // In-App Review flow completed.
        Log.d("==>TestData", "1. In-App Review: COMPLETED")
    }
}
