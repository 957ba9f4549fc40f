// Stand-in for the Google Mobile Ads SDK (not served here): a full screen ad. show() reports it
// opened, and its closing follows on the main looper.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private val load = AdLoad()

    val isLoaded: Boolean get() = load.isLoaded

    fun loadAd(request: AdRequest) {
        load.start(adUnitId, { adListener?.onAdLoaded() }, { adListener?.onAdFailedToLoad(it) })
    }

    fun show() {
        if (!load.isLoaded) return
        load.isLoaded = false
        adListener?.onAdOpened()
        load.post { adListener?.onAdClosed() }
    }
}
