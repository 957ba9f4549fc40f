/*
 * Dialog button listener that cancels its dialog, whichever button was pressed.
 */
package com.braderel.base

import android.content.DialogInterface

class PermissionPromptCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
