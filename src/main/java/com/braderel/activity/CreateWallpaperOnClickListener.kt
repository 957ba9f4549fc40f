/*
 * Supplies a click listener that can be attached to a view but takes no action when the view is
 * clicked.
 */
package com.braderel.activity

import android.view.View

class CreateWallpaperOnClickListener : View.OnClickListener {
    // Intentionally does nothing.
    override fun onClick(v: View?) {
    }
}
