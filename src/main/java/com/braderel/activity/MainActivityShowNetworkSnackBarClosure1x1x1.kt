package com.braderel.activity

import android.view.View

object MainActivityShowNetworkSnackBarClosure1x1x1 : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
