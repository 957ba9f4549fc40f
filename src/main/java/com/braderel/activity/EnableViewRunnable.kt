/*
 * Sets the held view enabled again each time it is run.
 */
package com.braderel.activity

import android.view.View

class EnableViewRunnable internal constructor(private val view: View) : Runnable {

    override fun run() {
        view.isEnabled = true
    }
}
