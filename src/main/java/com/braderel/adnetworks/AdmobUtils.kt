/*
 * Wraps AdMob for one Context. An interstitial and a rewarded ad are held as fields, while
 * banner-type ads are built fresh for each container. initFullAd or initVideoAd must run before
 * the matching load or show, because those calls check the field for null; with a null field they
 * do nothing, except showFullAd, which reports onAdFailed. Every public entry point except
 * onDestroyBannerAd returns early for premium users, and all of them print exceptions rather than
 * throw them. Interstitial events go to adListener, which is read at event time.
 */
package com.braderel.adnetworks

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.braderel.R
import com.braderel.base.MyApplication
import com.braderel.utility.Utils

class AdmobUtils(internal val context: Context) {

    /**
     * Set only by initFullAd. It stays null for premium users.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null

    /**
     * Read at each event, so it can be set before or after initFullAd. While it is null, events
     * are dropped.
     */
    var adListener: CAdListener? = null

    interface CAdListener {
        fun onAdLoaded()

        fun onAdFailed()
        fun onAdShown()
        fun onAdClosed()
    }

    /**
     * Creates and wires the interstitial but does not load it; loadFullAd must follow.
     */
    fun initFullAd(adId: String) {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            interstitialAd = InterstitialAd(context)
            interstitialAd!!.adUnitId = adId
            interstitialAd!!.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adListener?.onAdLoaded()
                }

                // The error code is not passed on, so the listener learns only that loading
                // failed.
                override fun onAdFailedToLoad(errorCode: Int) {
                    adListener?.onAdFailed()
                }

                override fun onAdOpened() {
                    adListener?.onAdShown()
                }

                override fun onAdClosed() {
                    adListener?.onAdClosed()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun initVideoAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // The unit id comes from R.string.admob_rewarded_id, unlike initFullAd, which takes it
            // as a parameter.
            rewardedAd = RewardedAd(context, context.getString(R.string.admob_rewarded_id))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * False before initFullAd and for premium users.
     */
    fun isFullAdLoaded(): Boolean {
        return interstitialAd != null && interstitialAd!!.isLoaded
    }

    fun loadBannerAd(bannerLayout: ConstraintLayout?, adId: String) {
        // An empty adId falls back to R.string.admob_banner_id; the other loaders use adId as
        // given.
        loadAdView(bannerLayout, null, adId.ifEmpty { context.getString(R.string.admob_banner_id) }, AdSize.BANNER)
    }

    fun loadFullAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // Requests a new ad only when none is loaded, so a ready ad is kept until it is shown.
            if (interstitialAd != null && !interstitialAd!!.isLoaded) {
                interstitialAd!!.loadAd(AdRequest.Builder().build())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the place with a MEDIUM_RECTANGLE banner AdView, not a native-format ad.
     */
    fun loadNativeAd(includeView: ViewGroup?, parentIncludeView: View?, adId: String) {
        loadAdView(includeView, parentIncludeView, adId, AdSize.MEDIUM_RECTANGLE)
    }

    fun loadNativeBannerAd(bannerLayout: ConstraintLayout?, adId: String) {
        loadAdView(bannerLayout, null, adId, AdSize.LARGE_BANNER)
    }

    fun loadVideoAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            if (rewardedAd != null && !rewardedAd!!.isLoaded) {
                // The callback has no overrides, so the result of the load is not observed here.
                rewardedAd!!.loadAd(AdRequest.Builder().build(), RewardedAdLoadCallback())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Destroys only direct children that are AdViews and leaves them attached; other children are
     * skipped by the safe cast.
     */
    fun onDestroyBannerAd(viewGroup: ConstraintLayout) {
        try {
            for (i in 0 until viewGroup.childCount) {
                (viewGroup.getChildAt(i) as? AdView)?.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showFullAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // When no ad is ready, the listener gets the same callback as a load failure, so
            // callers can carry on.
            if (isFullAdLoaded()) {
                interstitialAd!!.show()
            } else {
                adListener?.onAdFailed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Banner, native and native banner places all get an AdMob banner of their size, shown in the
    // place (and its parent) once loaded if nothing else filled it meanwhile.
    private fun loadAdView(container: ViewGroup?, parentView: View?, adId: String, adSize: AdSize) {
        try {
            // A null container returns before any AdView is created.
            if (MyApplication.instance!!.isPremiumVersion || container == null) {
                return
            }
            val adView = AdView(context)
            adView.adSize = adSize
            adView.adUnitId = adId
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    if (container.childCount == 0) {
                        // The container is made transparent and visible before the ad is added, so
                        // the ad appears with a 400 ms fade.
                        Utils.fadeInAndShowView(container, 400)
                        container.addView(adView)
                        parentView?.visibility = View.VISIBLE
                    }
                }
            }
            // Loading starts at once. The anonymous listener keeps container and parentView
            // reachable until the ad answers.
            adView.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
