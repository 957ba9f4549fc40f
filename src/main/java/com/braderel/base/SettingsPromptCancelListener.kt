/*
 * Cancels the dialog on click; a null dialog throws at the !! assertion.
 */
package com.braderel.base

import android.content.DialogInterface

class SettingsPromptCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
