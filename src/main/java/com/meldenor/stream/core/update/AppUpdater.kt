package com.meldenor.stream.core.update

import android.content.Intent
import java.io.File

/**
 * Checks for, downloads and installs a newer build of this app.
 */
interface AppUpdater {
    val currentVersionCode: Int
    val currentBuildEpoch: Long

    /** False when in-app updates can't be trusted: a malformed pin or a non-HTTPS manifest. */
    val isSupported: Boolean

    suspend fun fetchManifest(): UpdateManifest

    suspend fun downloadAndVerify(manifest: UpdateManifest, onProgress: (Float?) -> Unit): DownloadResult

    fun canInstall(): Boolean

    fun unknownSourcesSettingsIntent(): Intent

    suspend fun install(apk: File)
}

fun lastVersionSegment(versionName: String): String {
    val after = versionName.substringAfterLast('.')
    val numeric = after.takeWhile { it.isDigit() }
    // For example "1.2.34-beta" gives "34", "1.2.rc" gives "rc", and "1.2." gives "unknown".
    return numeric.ifEmpty { after }.ifEmpty { "unknown" }
}
