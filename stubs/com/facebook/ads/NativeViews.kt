// Stand-in for the Facebook Audience Network SDK (not served here): the views of a native ad
// layout (usable from layout XML).
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    internal fun fill() {
        removeAllViews()
        addView(placeholderView(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}

class NativeAdLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class AdOptionsView(context: Context, ad: NativeAdBase?, nativeAdLayout: NativeAdLayout?) : LinearLayout(context)
