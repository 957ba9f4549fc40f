// Stand-in for Play Core 1.x (com.google.android.play.core.review.ReviewManagerFactory).
package com.google.android.play.core.review

import android.content.Context

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = ReviewManager()
}
