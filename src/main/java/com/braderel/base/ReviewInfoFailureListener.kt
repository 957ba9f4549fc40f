/*
 * Review-info failure listener; the exception is ignored and nothing is reported.
 */
package com.braderel.base

import com.google.android.play.core.tasks.OnFailureListener

object ReviewInfoFailureListener : OnFailureListener {

    override fun onFailure(e: Exception) {
        // In-App Review info failed.
    }
}
