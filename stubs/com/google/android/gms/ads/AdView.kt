// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that fills itself with a
// plain placeholder of its size once loaded.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
        @JvmField
        val LARGE_BANNER = AdSize(320, 100)
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

class AdView(context: Context) : FrameLayout(context) {
    var adSize = AdSize.BANNER
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private val load = AdLoad()

    fun loadAd(request: AdRequest) {
        load.start(adUnitId, {
            val density = resources.displayMetrics.density
            removeAllViews()
            addView(View(context).apply { setBackgroundColor(Color.LTGRAY) },
                    (adSize.width * density).toInt(), (adSize.height * density).toInt())
            adListener?.onAdLoaded()
        }, { adListener?.onAdFailedToLoad(it) })
    }

    fun destroy() {
        load.cancel()
        removeAllViews()
    }
}
