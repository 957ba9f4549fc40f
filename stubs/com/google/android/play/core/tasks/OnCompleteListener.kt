// Stand-in for Play Core 1.x (com.google.android.play.core.tasks.OnCompleteListener).
package com.google.android.play.core.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
