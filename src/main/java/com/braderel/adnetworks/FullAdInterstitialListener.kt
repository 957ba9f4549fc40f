/*
 * Relays Facebook interstitial callbacks to the shared FacebookAdUtils, clearing isFullLoading on
 * each load outcome and forwarding to its adListener when one is set. Dismissal and error both
 * detach that listener and schedule destroyFullAd for this adId, after 10 and 40 seconds
 * respectively. Clicks and impressions are logged with the "interstitial" label.
 */
package com.braderel.adnetworks

import android.os.Handler

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener

class FullAdInterstitialListener(private val utils: FacebookAdUtils, private val adId: String) : InterstitialAdListener {
    override fun onInterstitialDisplayed(ad: Ad) {
        utils.isFullLoading = false
        if (utils.adListener != null) {
            utils.adListener?.onAdShown()
        }
    }

    override fun onInterstitialDismissed(ad: Ad) {
        utils.isFullLoading = false
        if (utils.adListener != null) {
            utils.adListener?.onAdClosed()
            // Detached after closing so this caller gets no further callbacks through utils.
            utils.adListener = null
        }
        // Handler() binds to the calling thread's Looper, so the delayed destroy runs on that
        // thread.
        Handler().postDelayed({ utils.destroyFullAd(adId) }, 10000)
    }

    override fun onError(ad: Ad, adError: AdError) {
        utils.isFullLoading = false
        if (utils.adListener != null) {
            utils.adListener?.onAdFailed()
            utils.adListener = null
        }
        Handler().postDelayed({ utils.destroyFullAd(adId) }, 40000L)
    }

    override fun onAdLoaded(ad: Ad) {
        utils.isFullLoading = false
        if (utils.adListener != null) {
            utils.adListener?.onAdLoaded()
        }
    }

    override fun onAdClicked(ad: Ad) {
        utils.logAdClickEvent(utils.context, "interstitial")

    }

    override fun onLoggingImpression(ad: Ad) {
        utils.logAdImpressionEvent(utils.context, "interstitial")

    }
}
