/*
 * Click listener for a network snackbar action; clicking does nothing.
 */
package com.braderel.activity

import android.view.View

object NetworkSnackBarActionListener : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
