// Stand-in for the Facebook Audience Network SDK (not served here): a rewarded video. show() plays
// it through: completed, then closed, on the main looper.
package com.facebook.ads

import android.content.Context

class RewardedVideoAd(context: Context, placementId: String) : AdBase<RewardedVideoAdListener>(placementId) {

    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        post {
            listener?.onRewardedVideoCompleted()
            listener?.onRewardedVideoClosed()
        }
        return true
    }
}
