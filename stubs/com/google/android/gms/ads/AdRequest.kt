// Stand-in for the Google Mobile Ads SDK (not served here): an ad request and the load every ad
// format shares. One load at a time, reported on the main looper: an ad without a unit id fails
// with ERROR_CODE_INVALID_REQUEST, any other loads.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

internal class AdLoad {
    private val handler = Handler(Looper.getMainLooper())
    private var isLoading = false
    var isLoaded = false

    fun start(adUnitId: String?, loaded: () -> Unit, failed: (Int) -> Unit) {
        if (isLoading) return
        isLoading = true
        handler.post {
            isLoading = false
            if (adUnitId.isNullOrEmpty()) {
                failed(AdRequest.ERROR_CODE_INVALID_REQUEST)
            } else {
                isLoaded = true
                loaded()
            }
        }
    }

    fun post(block: () -> Unit) {
        handler.post(block)
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
        isLoading = false
        isLoaded = false
    }
}
