/*
 * Update failure listener; any exception passed in is dropped.
 */
package com.braderel.activity

import com.google.android.play.core.tasks.OnFailureListener

object ImmediateUpdateFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {

    }
}
