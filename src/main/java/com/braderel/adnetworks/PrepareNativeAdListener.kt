/*
 * Handles native ad results for one view slot. On load it sets utils.isNativeAdLoaded and passes
 * the views and placeId to showNativeAd. On error it clears the flag, may fill the same view with
 * an AdMob native ad, and retries prepareNativeAd after 40 seconds. Clicks and impressions are
 * logged as "native".
 */
package com.braderel.adnetworks

import android.os.Handler
import android.view.View
import android.view.ViewGroup


import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdListener
import com.braderel.R
import com.braderel.base.MyApplication

internal class PrepareNativeAdListener(
    private val utils: FacebookAdUtils,
    private val includeView: View?,
    private val parentIncludeView: View?,
    private val placeId: Int
) : NativeAdListener {
    override fun onError(ad: Ad?, adError: AdError?) {
        try {
            utils.isNativeAdLoaded = false
            // The AdMob fallback runs only when a target view exists and stored AD_STATUS equals
            // 2; the retry below is scheduled either way.
            if (includeView != null && utils.storeUserData.getInt("AD_STATUS") == 2) {
                if (MyApplication.instance!!.admobUtils != null) MyApplication.instance!!.admobUtils!!.loadNativeAd(
                    includeView as ViewGroup,
                    parentIncludeView,
                    utils.context.getString(R.string.admob_native_id)
                )
            }
            Handler().postDelayed(
                { utils.prepareNativeAd(includeView, parentIncludeView, placeId) },
                40000L
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAdLoaded(ad: Ad?) {
        utils.isNativeAdLoaded = true
        utils.showNativeAd(includeView, parentIncludeView, placeId)
    }

    override fun onAdClicked(ad: Ad?) {
        utils.logAdClickEvent(utils.context, "native")
    }

    override fun onLoggingImpression(ad: Ad?) {
        utils.logAdImpressionEvent(utils.context, "native")
    }

    override fun onMediaDownloaded(ad: Ad?) {

    }
}
