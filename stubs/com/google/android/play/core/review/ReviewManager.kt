// Stand-in for Play Core 1.x (com.google.android.play.core.review.ReviewManager): review requests
// succeed; the flow launches and completes at once (the store shows nothing here).
package com.google.android.play.core.review

import android.app.Activity
import com.google.android.play.core.tasks.Task

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Task(ReviewInfo())

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> = Task(null)
}
