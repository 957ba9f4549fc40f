// Stand-in for Play Core 1.x (com.google.android.play.core.review.ReviewInfo): the ticket a review
// request hands out for launching the review flow.
package com.google.android.play.core.review

class ReviewInfo internal constructor()
