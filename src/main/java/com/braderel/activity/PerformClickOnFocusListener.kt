/*
 * Turns gaining focus into a click on the same view; losing focus does nothing.
 */
package com.braderel.activity

import android.view.View

object PerformClickOnFocusListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            v.performClick()
        }
    }
}
