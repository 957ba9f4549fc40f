package com.braderel.base

import android.util.Log
import com.google.android.play.core.tasks.OnSuccessListener

object BaseActivityAskForReviewClosure3 : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        Log.d("==>TestData", "1. In-App Review: SUCCESS")
    }
}
