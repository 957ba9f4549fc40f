// Stand-in for the Google Mobile Ads SDK (not served here): a rewarded ad, loaded ahead of use.
package com.google.android.gms.ads.rewarded

import android.content.Context
import com.google.android.gms.ads.AdLoad
import com.google.android.gms.ads.AdRequest

open class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
}

class RewardedAd(context: Context, private val adUnitId: String) {
    private val load = AdLoad()

    val isLoaded: Boolean get() = load.isLoaded

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {
        load.start(adUnitId, { callback.onRewardedAdLoaded() }, { callback.onRewardedAdFailedToLoad(it) })
    }
}
