// Stand-in for the Facebook Audience Network SDK (not served here): loading shared by the ad
// formats. One load at a time, reported on the main looper: an ad without a placement id fails,
// any other loads.
package com.facebook.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

class LoadAdConfig<L> internal constructor(internal val listener: L?)

class LoadAdConfigBuilder<L> internal constructor() {
    private var listener: L? = null

    fun withAdListener(listener: L): LoadAdConfigBuilder<L> {
        this.listener = listener
        return this
    }

    fun build() = LoadAdConfig(listener)
}

open class AdBase<L> internal constructor(private val placementId: String) : Ad {
    internal var listener: L? = null
    private val handler = Handler(Looper.getMainLooper())
    private var isLoading = false
    var isAdLoaded = false
        internal set

    // The ad the listener is told about (an AdView reports itself, not its loader)
    internal open val ad: Ad get() = this

    internal open fun onLoaded() {}

    fun buildLoadAdConfig() = LoadAdConfigBuilder<L>()

    fun loadAd(config: LoadAdConfig<L>) {
        listener = config.listener
        loadAd()
    }

    fun loadAd() {
        if (isLoading) return
        isLoading = true
        handler.post {
            isLoading = false
            val error = if (placementId.isEmpty()) AdError(1001, "No fill") else null
            if (error == null) {
                isAdLoaded = true
                onLoaded()
            }
            when (val l = listener) {
                is AdListener -> if (error == null) l.onAdLoaded(ad) else l.onError(ad, error)
                is InterstitialAdListener -> if (error == null) l.onAdLoaded(ad) else l.onError(ad, error)
            }
        }
    }

    internal fun post(block: () -> Unit) {
        handler.post(block)
    }

    override fun destroy() {
        handler.removeCallbacksAndMessages(null)
        isLoading = false
        isAdLoaded = false
        listener = null
    }
}

// What a loaded ad shows in place of its creative
internal fun placeholderView(context: Context) = View(context).apply { setBackgroundColor(Color.LTGRAY) }
