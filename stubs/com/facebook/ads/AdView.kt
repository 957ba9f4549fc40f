// Stand-in for the Facebook Audience Network SDK (not served here): a banner view that fills itself
// with a placeholder of its size once loaded.
package com.facebook.ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

class AdSize private constructor(val height: Int) {
    companion object {
        @JvmField
        val BANNER_HEIGHT_50 = AdSize(50)
    }
}

class AdView(context: Context, placementId: String, private val adSize: AdSize) : FrameLayout(context), Ad {
    private val loader = object : AdBase<AdListener>(placementId) {
        override val ad: Ad get() = this@AdView

        override fun onLoaded() {
            removeAllViews()
            addView(placeholderView(context), ViewGroup.LayoutParams.MATCH_PARENT,
                    (adSize.height * resources.displayMetrics.density).toInt())
        }
    }

    fun buildLoadAdConfig() = loader.buildLoadAdConfig()

    fun loadAd(config: LoadAdConfig<AdListener>) = loader.loadAd(config)

    override fun destroy() {
        loader.destroy()
        removeAllViews()
    }
}
