// Stand-in for Play Core 1.x (com.google.android.play.core.install.InstallState): the state of an
// in-app update download, as an InstallStateUpdatedListener is told it.
package com.google.android.play.core.install

class InstallState internal constructor(private val status: Int) {
    fun installStatus(): Int = status
}
