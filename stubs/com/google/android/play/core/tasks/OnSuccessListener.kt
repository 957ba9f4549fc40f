// Stand-in for Play Core 1.x (com.google.android.play.core.tasks.OnSuccessListener).
package com.google.android.play.core.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T?)
}
