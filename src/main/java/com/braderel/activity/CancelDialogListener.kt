/*
 * Provides a shared dialog click listener that dismisses the dialog by cancelling it, whichever
 * button was pressed.
 */
package com.braderel.activity

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
