package com.meldenor.stream.core.update

import java.io.File

sealed class UpdateStatus {
    object Idle : UpdateStatus()
    object Checking : UpdateStatus()
    object UpToDate : UpdateStatus()
    data class Available(val manifest: UpdateManifest) : UpdateStatus()

    /** [progress] is in [0, 1], or null while the size is unknown. */
    data class Downloading(val progress: Float?) : UpdateStatus()

    /** [apk] is downloaded and verified; the user must first allow installs from this app. */
    data class NeedsInstallPermission(val apk: File) : UpdateStatus()

    /** [apk] is downloaded and verified, but installing it now would end the live stream. */
    data class ConfirmInstallWhileLive(val apk: File) : UpdateStatus()

    /** Handed to the system installer; its result arrives at [UpdateInstallReceiver]. */
    object Installing : UpdateStatus()
    data class Error(val message: String) : UpdateStatus()
}
