// Stand-in for the Facebook Audience Network SDK (not served here): a full screen ad. show() reports
// it displayed, and its dismissal follows on the main looper.
package com.facebook.ads

import android.content.Context

class InterstitialAd(context: Context, placementId: String) : AdBase<InterstitialAdListener>(placementId) {

    fun show(): Boolean {
        if (!isAdLoaded) return false
        isAdLoaded = false
        listener?.onInterstitialDisplayed(this)
        post { listener?.onInterstitialDismissed(this) }
        return true
    }
}
