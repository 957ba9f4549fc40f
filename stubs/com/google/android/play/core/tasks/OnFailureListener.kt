// Stand-in for Play Core 1.x (com.google.android.play.core.tasks.OnFailureListener).
package com.google.android.play.core.tasks

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
