/*
 * Loads and shows Facebook Audience Network ads in five formats: banner, native, native banner,
 * interstitial and rewarded video. It keeps one live SDK object per format. A load is started by
 * an init, prepare or load method and finishes in an SDK listener callback, which either renders
 * into a layout the caller supplied or notifies the CAdListener or CVideoAdListener set on this
 * object. When a Facebook load fails or no ad is ready, several paths hand the same layout to the
 * admobUtils helper on MyApplication; the native, native banner and interstitial paths do so only
 * when the stored AD_STATUS int equals 2. Most entry points return at once for premium users, and
 * most catch every exception and only print its stack trace.
 */
package com.braderel.adnetworks

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import com.braderel.R
import com.braderel.base.MyApplication
import com.braderel.utility.StoreUserData
import com.braderel.utility.Utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList

/**
 * Holds the per-format SDK objects and loading flags for one Context, which is reused for every ad
 * object, string lookup and layout inflation. initFullAd and initVideoAd must run before the
 * matching load, show and loaded-check calls can act, because those calls work on the instance the
 * init methods create.
 */
class FacebookAdUtils(internal val context: Context) {

    /**
     * Read by loadNativeAd and showNativeAd to choose between requesting a native ad and rendering
     * the one held; the shown code never sets it to true.
     */
    var isNativeAdLoaded: Boolean = false
    /**
     * Replaced on every prepareNativeAd call, which destroys the previous instance first.
     */
    private var nativeAd: NativeAd? = null
    private var nativeBannerAd: NativeBannerAd? = null
    /**
     * Null until initFullAd runs; destroyFullAd destroys it and at once builds a new one with the
     * given placement id.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Created by initVideoAd and replaced by it again when destroyVideoAd runs after an ad closes.
     */
    private var rewardedVideoAd: RewardedVideoAd? = null

    /**
     * The shown code calls only onAdFailed on it, from showFullAd when no interstitial can be
     * shown.
     */
    var adListener: CAdListener? = null
    private var cVideoAdListener: CVideoAdListener? = null

    /**
     * Blocks repeat requests in loadVideoAd; the rewarded listener clears it on load, on error and
     * on close.
     */
    var isVideoLoading = false

    /**
     * Set by the banner listener and checked in setBannerView to decide between attaching the
     * Facebook banner and falling back.
     */
    private var isBannerload: Boolean = false

    /**
     * Set to true on every loadBannerAd call and cleared by the first error, so each call falls
     * back to admobUtils at most once.
     */
    private var requestAdmobBanner: Boolean = false
    /**
     * Set to true when loadFullAd restarts an interstitial load; internal, so the listener objects
     * that receive this instance can reach it within the module.
     */
    internal var isFullLoading = false

    /**
     * Source of the AD_STATUS int that decides whether failed native, native banner and
     * interstitial requests fall back to admobUtils.
     */
    internal val storeUserData: StoreUserData

    init {
        // The key hash is logged before storeUserData is assigned; the val must be set in init
        // because it has no initializer.
        getHashKey(context)
        storeUserData = StoreUserData(context)
    }

    interface CAdListener {
        fun onAdLoaded()

        fun onAdFailed()
        fun onAdShown()
        fun onAdClosed()
    }

    interface CVideoAdListener {

        fun onVideoAdLoaded()
        fun onVideoAdShown()
        fun onVideoAdClosed()
        fun onVideoAdCompleted()
        fun onVideoAdFailed()
    }

    fun logAdImpressionEvent(context: Context, adType: String) {
    }

    fun logAdClickEvent(context: Context, adType: String) {
    }

    fun appLanuchEvent(context: Context) {
    }

    /**
     * Only the rewarded video callbacks and showVideoAd notify this listener; passing null
     * silences them.
     */
    fun setcVideoAdListener(cVideoAdListener: CVideoAdListener?) {
        this.cVideoAdListener = cVideoAdListener
    }

    // Logs the key hash of each signing certificate
    private fun getHashKey(context: Context) {
        try {
            val info: PackageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES)
            // signatures can be null, and orEmpty turns that into an empty loop so nothing is
            // logged.
            for (signature in info.signatures.orEmpty()) {
                // A fresh digest per certificate keeps the hashes separate; the 20-byte SHA-1
                // result Base64-encodes to a 28-character key hash, and DEFAULT adds a trailing
                // newline.
                val messageDigest = MessageDigest.getInstance("SHA")
                messageDigest.update(signature.toByteArray())
                Log.d("KeyHash:",
                        Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
    }

    internal fun prepareNativeAd(includeView: View?, parentIncludeView: View?, placeId: Int) {
        try {
            // Premium users get no native ad, and any ad already held stays as it was.
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // Destroys the previous native ad before replacing it, so only one request is ever
            // tied to this object.
            if (nativeAd != null) {
                nativeAd!!.destroy()
                nativeAd = null
            }
            // The placement id comes from the facebook_native_id string resource, not from the
            // caller.
            nativeAd = NativeAd(context, context.getString(R.string.facebook_native_id))
            nativeAd!!.loadAd(
                    nativeAd!!.buildLoadAdConfig().withAdListener(
                            PrepareNativeAdListener(
                                    this,
                                    includeView,
                                    parentIncludeView,
                                    placeId
                            )
                    ).build()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing when no interstitial exists; otherwise it replaces the destroyed one with a
     * newly loading instance for adId.
     */
    fun destroyFullAd(adId: String) {
        try {
            if (interstitialAd != null) {
                interstitialAd!!.destroy()
                interstitialAd = null
                initFullAd(adId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works by preparing a fresh native ad with no target views, which destroys the one held
     * inside prepareNativeAd.
     */
    fun destroyNativeAd(placeId: Int) {
        try {
            prepareNativeAd(null, null, placeId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun destroyVideoAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            if (rewardedVideoAd != null) {
                // The destroyed instance is not nulled here, because initVideoAd assigns a new one
                // immediately.
                rewardedVideoAd!!.destroy()
                initVideoAd()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a new InterstitialAd for adId and starts loading it with a FullAdInterstitialListener
     * that receives this object and the id; any earlier instance is dropped without being
     * destroyed.
     */
    fun initFullAd(adId: String) {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            interstitialAd = InterstitialAd(context, adId)
            interstitialAd!!.loadAd(
                    interstitialAd!!.buildLoadAdConfig().withAdListener(
                            FullAdInterstitialListener(
                                    this,
                                    adId
                            )
                    ).build()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a rewarded ad from the facebook_rewarded_id resource and starts loading it; its
     * listener forwards load, error, close and completion events to cVideoAdListener.
     */
    fun initVideoAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            rewardedVideoAd =
                    RewardedVideoAd(context, context.getString(R.string.facebook_rewarded_id))
            rewardedVideoAd!!.loadAd(
                    rewardedVideoAd!!.buildLoadAdConfig().withAdListener(
                            object :
                                    RewardedVideoAdListener {
                                override fun onAdClicked(ad: Ad?) {
                                    logAdClickEvent(context, "rewarded_video")
                                }

                                override fun onAdLoaded(ad: Ad?) {
                                    // Clearing the flag here lets loadVideoAd start a new request
                                    // later.
                                    isVideoLoading = false
                                    if (cVideoAdListener != null) {
                                        cVideoAdListener!!.onVideoAdLoaded()
                                    }
                                }

                                override fun onError(ad: Ad?, adError: AdError?) {
                                    isVideoLoading = false
                                    if (cVideoAdListener != null) {
                                        cVideoAdListener!!.onVideoAdFailed()
                                    }
                                }

                                override fun onLoggingImpression(ad: Ad?) {
                                    logAdImpressionEvent(context, "rewarded_video")
                                }

                                override fun onRewardedVideoClosed() {
                                    isVideoLoading = false
                                    if (cVideoAdListener != null) {
                                        cVideoAdListener!!.onVideoAdClosed()
                                    }
                                    // Handler() binds to the Looper of the thread running this
                                    // callback. After 10000 ms (10 s), destroyVideoAd destroys the
                                    // closed ad and initVideoAd loads a new one.
                                    Handler().postDelayed(
                                            object : Runnable {
                                                override fun run() {
                                                    destroyVideoAd()
                                                }
                                            },
                                            10000
                                    )
                                }

                                override fun onRewardedVideoCompleted() {
                                    if (cVideoAdListener != null) {
                                        cVideoAdListener!!.onVideoAdCompleted()
                                    }
                                }
                            }
                    ).build()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Construction or load failures are reported as a failed video, so the caller is not
            // left waiting for a callback.
            if (cVideoAdListener != null) {
                cVideoAdListener!!.onVideoAdFailed()
            }
        }
    }

    /**
     * False before initFullAd has run and while the current interstitial is still loading.
     */
    fun isFullAdLoaded(): Boolean {
        return interstitialAd != null && interstitialAd!!.isAdLoaded
    }

    /**
     * False before initVideoAd has run or while the rewarded ad has not finished loading.
     */
    val isVideoAdLoaded: Boolean
        get() = rewardedVideoAd != null && rewardedVideoAd!!.isAdLoaded

    /**
     * Each call creates a new 50dp-high AdView for adId; the loaded view is attached to
     * bannerLayout only from the onAdLoaded callback.
     */
    fun loadBannerAd(bannerLayout: ConstraintLayout?, adId: String) {
        try {
            // Set before the premium check, so the one-time fallback flag is reset even when no
            // request is made.
            requestAdmobBanner = true
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            val adView = AdView(context,
                    adId,
                    AdSize.BANNER_HEIGHT_50
            )
            adView.loadAd(
                    adView.buildLoadAdConfig().withAdListener(
                            object :
                                    AdListener {
                                override fun onAdLoaded(ad: Ad?) {
                                    // isBannerload must be true before setBannerView runs, or
                                    // setBannerView would take its fallback branch.
                                    isBannerload = true
                                    if (bannerLayout != null) {
                                        setBannerView(bannerLayout, adView)
                                    }
                                }

                                override fun onError(ad: Ad?, adError: AdError?) {
                                    isBannerload = false
                                    // Only the first error after a loadBannerAd call triggers the
                                    // admobUtils banner in the same layout.
                                    if (requestAdmobBanner) {
                                        requestAdmobBanner = false
                                        MyApplication.instance!!.admobUtils!!.loadBannerAd(bannerLayout, "")
                                    }
                                }

                                override fun onAdClicked(ad: Ad?) {
                                }

                                override fun onLoggingImpression(ad: Ad?) {

                                }
                            }
                    ).build()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Retries loading an interstitial already created by initFullAd, rather than creating a new
     * one.
     */
    fun loadFullAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // A missing interstitial is left alone and so is one already loaded, so repeated calls
            // never queue a second load of a ready ad.
            if (interstitialAd != null && !interstitialAd!!.isAdLoaded) {
                isFullLoading = true
                interstitialAd!!.loadAd()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Renders at once when a native ad is held and flagged as loaded; otherwise it schedules a
     * fresh prepareNativeAd for the same views.
     */
    fun loadNativeAd(includeView: View?, parentIncludeView: View?, placeId: Int) {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            if (nativeAd == null || !isNativeAdLoaded) {
                // The request starts after 1000 ms (1 s); Handler() needs a Looper on the calling
                // thread, and without one the constructor throws and the catch swallows the error.
                Handler().postDelayed(
                        object : Runnable {
                            override fun run() {
                                prepareNativeAd(includeView, parentIncludeView, placeId)
                            }
                        },
                        1000
                )
            } else {
                showNativeAd(includeView, parentIncludeView, placeId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reuses a native banner that is already loaded; otherwise it creates a new one for adId and
     * shows it in bannerLayout once it loads.
     */
    fun loadNativeBannerAd(
            bannerLayout: ConstraintLayout?,
            adId: String
    ) {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // A new instance is created both when none exists and when the held one has not
            // finished loading.
            if (nativeBannerAd == null || !nativeBannerAd!!.isAdLoaded) {
                nativeBannerAd = NativeBannerAd(context, adId)

                nativeBannerAd!!.loadAd(
                        nativeBannerAd!!.buildLoadAdConfig().withAdListener(
                                object :
                                        NativeAdListener {
                                    override fun onAdClicked(ad: Ad?) {
                                        logAdClickEvent(context, "banner")
                                    }

                                    override fun onAdLoaded(ad: Ad?) {
                                        if (bannerLayout != null) {
                                            showNativeBanner(bannerLayout)
                                        }
                                    }

                                    override fun onError(
                                            ad: Ad?,
                                            error: AdError?
                                    ) {
                                        try {
                                            // Falls back to the admobUtils native banner only when
                                            // a layout was given and the stored AD_STATUS is 2;
                                            // any other value leaves the container as it was.
                                            if (bannerLayout != null && storeUserData.getInt("AD_STATUS") == 2) {
                                                if (MyApplication.instance!!.admobUtils != null) {
                                                    MyApplication.instance!!.admobUtils!!.loadNativeBannerAd(
                                                            bannerLayout, context.getString(R.string.admob_native_banner_id)
                                                    )
                                                }
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    override fun onLoggingImpression(ad: Ad?) {
                                        logAdImpressionEvent(context, "banner")
                                    }

                                    override fun onMediaDownloaded(ad: Ad?) {
                                    }
                                })
                        .build()
                )
            } else if (bannerLayout != null) showNativeBanner(bannerLayout)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restarts loading the rewarded ad created by initVideoAd, guarded by isVideoLoading against
     * overlapping requests.
     */
    fun loadVideoAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // The flag is set before the null and loaded checks. When no load is started here, no
            // callback will arrive to clear it.
            if (!isVideoLoading) {
                isVideoLoading = true
                if (rewardedVideoAd != null) {
                    if (!rewardedVideoAd!!.isAdLoaded) {
                        rewardedVideoAd!!.loadAd()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Releases Facebook banners found in the container, then lets admobUtils release its own
     * banners in the same group.
     */
    fun onDestroyBannerAd(viewGroup: ConstraintLayout) {
        try {
            var i = 0
            // Views are destroyed but not removed, so the child count and the indexes stay stable
            // throughout the loop.
            while (i < viewGroup.childCount) {
                if (viewGroup.getChildAt(i) is AdView) {
                    (viewGroup.getChildAt(i) as AdView).destroy()
                }
                i++
            }
            if (MyApplication.instance!!.admobUtils != null) {
                MyApplication.instance!!.admobUtils!!.onDestroyBannerAd(viewGroup)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Attaches a loaded Facebook banner. When isBannerload is false, it asks admobUtils for a
     * banner in the same layout.
     */
    fun setBannerView(viewGroup: ConstraintLayout, adView: AdView) {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            if (isBannerload) {
                // Adds only to an empty container; if the container already has a child, the new
                // AdView is left unattached.
                if (viewGroup.childCount == 0) {
                    Utils.fadeInAndShowView(viewGroup, 400)
                    viewGroup.addView(adView)
                }
            } else {
                MyApplication.instance!!.admobUtils!!.loadBannerAd(viewGroup, "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the interstitial if one is ready, otherwise tries the admobUtils interstitial,
     * otherwise reports failure through adListener.
     */
    fun showFullAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }

            // Needs initFullAd to have run; if it has not, the !! throws inside the try, and
            // neither the fallback nor adListener runs.
            if (interstitialAd!!.isAdLoaded) {
                interstitialAd!!.show()
            } else if (storeUserData.getInt("AD_STATUS") == 2) {
                if (MyApplication.instance!!.admobUtils != null) {
                    if (MyApplication.instance!!.admobUtils != null) {
                        MyApplication.instance!!.admobUtils!!.showFullAd()
                    }
                }
            } else {
                if (adListener != null) {
                    adListener!!.onAdFailed()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills layout_native_ad_item from the held native ad and attaches it to includeView; if no ad
     * is ready, it may hand the request to admobUtils.
     */
    fun showNativeAd(
            includeView: View?,
            parentIncludeView: View?,
            placeId: Int
    ) {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // No native ad requested yet or no host view means nothing is shown and no fallback
            // runs.
            if (nativeAd == null) {
                return
            }
            if (includeView == null) {
                return
            }
            // When the ad has not finished loading, nothing is drawn; the host view goes to
            // admobUtils.loadNativeAd only if AD_STATUS is 2 and that helper exists.
            if (!isNativeAdLoaded) {
                isNativeAdLoaded = false
                if (storeUserData.getInt(
                                "AD_STATUS"
                        ) == 2 && MyApplication.instance!!.admobUtils != null
                ) {
                    MyApplication.instance!!.admobUtils!!.loadNativeAd(
                            includeView as ViewGroup?,
                            parentIncludeView, context.getString(R.string.admob_native_id)
                    )
                }
            } else {
                // Inflated with no parent, so the root's XML layout params are dropped and addView
                // supplies defaults. If includeView is neither a ConstraintLayout nor a
                // RelativeLayout, the filled layout is never attached.
                val nativeAdLayout =
                        LayoutInflater.from(context).inflate(R.layout.layout_native_ad_item, null)
                if (includeView is ConstraintLayout) {
                    includeView.addView(nativeAdLayout)
                } else if (includeView is RelativeLayout) {
                    includeView.addView(nativeAdLayout)
                }
                // Detaches the ad from the views of any earlier render before the new layout is
                // registered below.
                nativeAd!!.unregisterView()
                (nativeAdLayout.findViewById<View>(R.id.native_ad_title) as AppCompatTextView).text =
                        nativeAd!!.advertiserName
                (nativeAdLayout.findViewById<View>(R.id.native_ad_social_context) as AppCompatTextView).text =
                        nativeAd!!.adSocialContext
                (nativeAdLayout.findViewById<View>(R.id.native_ad_call_to_action) as AppCompatTextView).text =
                        nativeAd!!.adCallToAction
                // INVISIBLE keeps the button's space, so the layout does not shift when the ad has
                // no call to action.
                if (nativeAd!!.hasCallToAction()) {
                    (nativeAdLayout.findViewById<View>(R.id.native_ad_call_to_action) as AppCompatTextView).visibility =
                            View.VISIBLE
                } else {
                    (nativeAdLayout.findViewById<View>(R.id.native_ad_call_to_action) as AppCompatTextView).visibility =
                            View.INVISIBLE
                }
                (nativeAdLayout.findViewById<View>(R.id.sponsored_label) as AppCompatTextView).text =
                        nativeAd!!.sponsoredTranslation
                // The ad choices control is bound to the NativeAdLayout inside the inflated item
                // and placed in ad_choices_container.
                val adChoicesView = AdOptionsView(
                        context,
                        nativeAd,
                        nativeAdLayout.findViewById<View>(R.id.layout_ad_native) as NativeAdLayout?
                )
                (nativeAdLayout.findViewById<View>(R.id.ad_choices_container) as LinearLayout)
                        .addView(adChoicesView)
                // Only the icon, the title and the call-to-action view are passed as click
                // targets.
                val clickableViews = ArrayList<View>()
                clickableViews.add(nativeAdLayout.findViewById<View>(R.id.native_ad_icon) as MediaView)
                clickableViews.add(nativeAdLayout.findViewById(R.id.native_ad_title))
                clickableViews.add(nativeAdLayout.findViewById(R.id.native_ad_call_to_action))
                // Registers the container with the media view and icon view so the SDK can fill
                // them and track impressions and clicks.
                nativeAd!!.registerViewForInteraction(
                        nativeAdLayout.findViewById<View>(R.id.layoutFbNativeContainer),
                        nativeAdLayout.findViewById<View>(R.id.native_ad_media) as MediaView,
                        nativeAdLayout.findViewById<View>(R.id.native_ad_icon) as MediaView,
                        clickableViews
                )
                (nativeAdLayout.findViewById<View>(R.id.cardView_native) as CardView?)!!.visibility =
                        View.VISIBLE

                // The parent view is optional and is made visible only when one is given.
                includeView.visibility = View.VISIBLE
                parentIncludeView?.visibility = View.VISIBLE
                nativeAdLayout.findViewById<View>(R.id.layoutFbNativeContainer).visibility =
                        View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs a loaded nativeBannerAd; it is called only from the load callback or when the held ad
     * is already loaded.
     */
    fun showNativeBanner(includeView: ConstraintLayout) {
        try {
            // Detaches the ad from any earlier banner layout before binding it to the new one.
            nativeBannerAd!!.unregisterView()
            // The parent is passed for layout params only (attachToRoot false), and the view is
            // added explicitly on the next line.
            val nativeAdLayout = LayoutInflater.from(context)
                    .inflate(R.layout.layout_native_banner, includeView, false) as NativeAdLayout
            includeView.addView(nativeAdLayout)
            includeView.visibility = View.VISIBLE
            // The choices container is cleared before the control is added, so it holds a single
            // AdOptionsView at index 0.
            val adChoicesView = AdOptionsView(context, nativeBannerAd, nativeAdLayout)
            (nativeAdLayout.findViewById<View>(R.id.ad_banner_choices_container) as RelativeLayout)
                    .removeAllViews()
            (nativeAdLayout.findViewById<View>(R.id.ad_banner_choices_container) as RelativeLayout)
                    .addView(adChoicesView, 0)
            (nativeAdLayout.findViewById<View>(R.id.native_banner_ad_call_to_action) as AppCompatButton).text =
                    nativeBannerAd!!.adCallToAction
            (nativeAdLayout.findViewById<View>(R.id.native_banner_ad_call_to_action) as AppCompatButton).visibility =
                    if (nativeBannerAd!!.hasCallToAction()) View.VISIBLE else View.INVISIBLE
            (nativeAdLayout.findViewById<View>(R.id.native_banner_ad_title) as TextView).text =
                    nativeBannerAd!!.advertiserName
            (nativeAdLayout.findViewById<View>(R.id.native_banner_ad_social_context) as TextView).text =
                    nativeBannerAd!!.adSocialContext
            (nativeAdLayout.findViewById<View>(R.id.native_ad_banner_sponsored_label) as TextView).text =
                    nativeBannerAd!!.sponsoredTranslation
            // The title and the call-to-action button are the click targets; the icon is passed
            // separately as the media view.
            val clickableViews = ArrayList<View>()
            clickableViews.add(nativeAdLayout.findViewById<View>(R.id.native_banner_ad_title))
            clickableViews.add(nativeAdLayout.findViewById<View>(R.id.native_banner_ad_call_to_action))
            nativeBannerAd!!.registerViewForInteraction(
                    nativeAdLayout,
                    nativeAdLayout.findViewById<View>(R.id.native_banner_icon_view) as MediaView,
                    clickableViews
            )
            (nativeAdLayout.findViewById<View>(R.id.layoutNativeBanner) as ConstraintLayout).visibility =
                    View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs initVideoAd to have run; otherwise the !! throws, the exception is caught, and no
     * listener callback is made.
     */
    fun showVideoAd() {
        try {
            if (MyApplication.instance!!.isPremiumVersion) {
                return
            }
            // A rewarded ad that is not loaded is reported at once as a failure, and no load is
            // started.
            if (rewardedVideoAd!!.isAdLoaded) {
                rewardedVideoAd!!.show()
            } else if (cVideoAdListener != null) {
                cVideoAdListener!!.onVideoAdFailed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
