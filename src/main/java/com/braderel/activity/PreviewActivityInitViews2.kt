package com.braderel.activity

import android.view.View

object PreviewActivityInitViews2 : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            v.performClick()
        }
    }
}
