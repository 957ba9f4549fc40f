package com.braderel.base

import android.content.DialogInterface

class BaseActivityOnRequestPermissionsResultClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog!!.cancel()
    }
}
