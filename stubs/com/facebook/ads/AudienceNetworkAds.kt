// Stand-in for the Facebook Audience Network SDK (not served here): set-up calls. The stand-in
// needs no set-up and serves every device alike.
package com.facebook.ads

import android.content.Context

object AudienceNetworkAds {
    fun initialize(context: Context) {}
}

object AdSettings {
    fun addTestDevice(deviceIdHash: String) {}
}
