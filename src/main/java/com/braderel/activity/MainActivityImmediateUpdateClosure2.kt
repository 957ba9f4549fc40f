package com.braderel.activity

import com.google.android.play.core.tasks.OnFailureListener

object MainActivityImmediateUpdateClosure2 : OnFailureListener {
    override fun onFailure(e: Exception) {

    }
}
