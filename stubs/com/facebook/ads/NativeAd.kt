// Stand-in for the Facebook Audience Network SDK (not served here): native ads. The app lays out
// their texts itself; registering fills the media views with placeholders and reports taps on the
// clickable views as ad clicks.
package com.facebook.ads

import android.content.Context
import android.view.View

open class NativeAdBase internal constructor(placementId: String) : AdBase<NativeAdListener>(placementId) {
    private val clickableViews = ArrayList<View>()

    val advertiserName = "Advertiser"
    val adSocialContext = "Sponsored content"
    val adCallToAction = "Learn more"
    val sponsoredTranslation = "Sponsored"

    fun hasCallToAction() = adCallToAction.isNotEmpty()

    internal fun register(mediaViews: List<MediaView>, clickableViews: List<View>) {
        unregisterView()
        mediaViews.forEach { it.fill() }
        for (view in clickableViews) {
            view.setOnClickListener { listener?.onAdClicked(this) }
            this.clickableViews.add(view)
        }
    }

    fun unregisterView() {
        clickableViews.forEach { it.setOnClickListener(null) }
        clickableViews.clear()
    }
}

class NativeAd(context: Context, placementId: String) : NativeAdBase(placementId) {
    fun registerViewForInteraction(view: View, mediaView: MediaView, adIconView: MediaView, clickableViews: List<View>) =
            register(listOf(mediaView, adIconView), clickableViews)
}

class NativeBannerAd(context: Context, placementId: String) : NativeAdBase(placementId) {
    fun registerViewForInteraction(view: View, iconView: MediaView, clickableViews: List<View>) =
            register(listOf(iconView), clickableViews)
}
