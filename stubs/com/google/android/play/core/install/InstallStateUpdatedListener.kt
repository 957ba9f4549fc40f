// Stand-in for Play Core 1.x (com.google.android.play.core.install.InstallStateUpdatedListener).
package com.google.android.play.core.install

interface InstallStateUpdatedListener {
    fun onStateUpdate(installState: InstallState)
}
