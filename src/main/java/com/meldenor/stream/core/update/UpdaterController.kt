package com.meldenor.stream.core.update

import android.content.Intent
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The update flow as one [status]: check, download and verify, then install, holding the
 * install while the app may not install packages or while the stream is live. One check or
 * download runs at a time; [reset] cancels it.
 */
class UpdaterController(
    private val scope: CoroutineScope,
    private val appUpdater: AppUpdater,
    autoCheckEnabledFlow: StateFlow<Boolean>,
    private val persistAutoCheckEnabled: (Boolean) -> Unit,
    val currentVersionName: String,
    private val isStreamActive: () -> Boolean,
) {
    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    val autoCheckEnabled: StateFlow<Boolean> = autoCheckEnabledFlow

    val isSupported: Boolean get() = appUpdater.isSupported
    val currentVersionCode: Int get() = appUpdater.currentVersionCode

    private var job: Job? = null

    // The last manifest fetched, kept so a failed download can be retried without a new check.
    private var manifest: UpdateManifest? = null

    init {
        scope.launch {
            UpdateInstallReceiver.failures.collect { message ->
                if (_status.value == UpdateStatus.Installing) _status.value = UpdateStatus.Error(message)
            }
        }
    }

    fun setAutoCheckEnabled(enabled: Boolean) = persistAutoCheckEnabled(enabled)

    fun check() {
        if (job?.isActive == true) return
        _status.value = UpdateStatus.Checking
        job = scope.launch {
            _status.value = try {
                val latest = appUpdater.fetchManifest()
                manifest = latest
                if (isNewer(latest)) UpdateStatus.Available(latest) else UpdateStatus.UpToDate
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UpdateStatus.Error(e.message ?: "Couldn't check for updates.")
            }
        }
    }

    /**
     * Downloads the last checked build when it is newer than this one; [force] downloads it
     * even when it is not (a reinstall). Does nothing before a check has found a manifest.
     */
    fun download(force: Boolean = false) {
        val target = manifest ?: return
        if (job?.isActive == true || (!force && !isNewer(target))) return
        _status.value = UpdateStatus.Downloading(null)
        job = scope.launch {
            // Progress only replaces Downloading, so a late report can't undo a reset.
            val result = appUpdater.downloadAndVerify(target) { progress ->
                _status.update { if (it is UpdateStatus.Downloading) UpdateStatus.Downloading(progress) else it }
            }
            when (result) {
                is DownloadResult.Ok -> installOrHold(result.file, liveConfirmed = false)
                is DownloadResult.Error -> _status.value = UpdateStatus.Error(result.message)
                DownloadResult.Cancelled -> _status.value = UpdateStatus.Idle
            }
        }
    }

    /** The user chose to install even though the stream is live (it will end). */
    fun confirmInstallWhileLive() {
        val held = _status.value as? UpdateStatus.ConfirmInstallWhileLive ?: return
        job = scope.launch { installOrHold(held.apk, liveConfirmed = true) }
    }

    /** Called on return from the install-permission settings; resumes if it was granted. */
    fun onInstallPermissionMaybeGranted() {
        val held = _status.value as? UpdateStatus.NeedsInstallPermission ?: return
        if (!appUpdater.canInstall()) return
        job = scope.launch { installOrHold(held.apk, liveConfirmed = false) }
    }

    fun settingsIntentForInstallPermission(): Intent = appUpdater.unknownSourcesSettingsIntent()

    fun reset() {
        job?.cancel()
        job = null
        _status.value = UpdateStatus.Idle
    }

    // Newer means a higher version code, or the same code from a later build.
    private fun isNewer(m: UpdateManifest): Boolean =
        m.versionCode > appUpdater.currentVersionCode ||
            (m.versionCode == appUpdater.currentVersionCode && m.buildEpoch > appUpdater.currentBuildEpoch)

    private suspend fun installOrHold(apk: File, liveConfirmed: Boolean) {
        when {
            !appUpdater.canInstall() -> _status.value = UpdateStatus.NeedsInstallPermission(apk)
            // Stream state is read now, not when the download started.
            !liveConfirmed && isStreamActive() -> _status.value = UpdateStatus.ConfirmInstallWhileLive(apk)
            else -> {
                _status.value = UpdateStatus.Installing
                try {
                    appUpdater.install(apk)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    _status.value = UpdateStatus.Error("Couldn't start the install.")
                }
            }
        }
    }
}
