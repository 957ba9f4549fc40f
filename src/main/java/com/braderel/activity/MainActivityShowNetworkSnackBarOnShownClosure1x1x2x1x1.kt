package com.braderel.activity

import android.view.View

class MainActivityShowNetworkSnackBarOnShownClosure1x1x2x1x1 internal constructor(private val view: View) : Runnable {

    override fun run() {
        view.isEnabled = true
    }
}
