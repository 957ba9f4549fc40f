/*
 * Review-info success listener that ignores the ReviewInfo it receives, so no review flow starts
 * here.
 */
package com.braderel.base

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.tasks.OnSuccessListener

object ReviewInfoSuccessListener : OnSuccessListener<ReviewInfo> {
    override fun onSuccess(info: ReviewInfo?) {

    }
}
