/*
 * Exposes update checking to the UI by building an UpdaterController on the ViewModel's coroutine
 * scope and forwarding its state and actions. A LaunchPromptGate decides whether a launch-time
 * check may arm the automatic prompt. The controller reads the auto-check preference from the
 * settings store, writes changes back to it, and asks the stream controller whether streaming is
 * live.
 */
package com.meldenor.stream.update

import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.isActive
import com.meldenor.stream.core.update.AppUpdater
import com.meldenor.stream.core.update.LaunchPromptGate
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.core.update.UpdaterController
import com.meldenor.stream.settings.AppSettingsStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

// Adapter over the shared UpdaterController.
@HiltViewModel
class UpdateViewModel @Inject constructor(
    updater: AppUpdater,
    store: AppSettingsStore,
    streamController: StreamController,
) : ViewModel() {
    /**
     * The auto-check flow is shared eagerly with an initial value of true, so the controller sees
     * auto-check as enabled until the store emits its saved value.
     */
    private val controller = UpdaterController(
        scope = viewModelScope,
        appUpdater = updater,
        autoCheckEnabledFlow = store.autoUpdateCheckEnabled
            .stateIn(viewModelScope, SharingStarted.Eagerly, true),
        persistAutoCheckEnabled = { enabled ->
            viewModelScope.launch { store.setAutoUpdateCheckEnabled(enabled) }
        },
        currentVersionName = "0.1.454-beta",
        isStreamActive = { streamController.state.value.isActive() },
    )

    val status: StateFlow<UpdateStatus> = controller.status
    val autoCheckEnabled: StateFlow<Boolean> = controller.autoCheckEnabled
    val currentVersionName: String = controller.currentVersionName

    // Held in the ViewModel so it survives Activity recreation.
    private val launchGate = LaunchPromptGate()
    val autoPromptArmed: StateFlow<Boolean> = launchGate.autoPromptArmed

    /**
     * These getters read the controller on every access instead of caching a value when the
     * ViewModel is built.
     */
    val isSupported: Boolean get() = controller.isSupported
    val currentVersionCode: Int get() = controller.currentVersionCode

    /**
     * Returns the gate's decision. The caller supplies both the current auto-check setting and
     * whether the Updates screen is showing.
     */
    fun tryArmLaunchCheck(autoCheckEnabled: Boolean, onUpdatesScreen: Boolean): Boolean =
        launchGate.tryArm(autoCheckEnabled, onUpdatesScreen)

    fun setAutoPromptArmed(armed: Boolean) = launchGate.setAutoPromptArmed(armed)
    val hasVisitedUpdatesScreen: Boolean get() = launchGate.hasVisitedUpdatesScreen
    fun markUpdatesScreenVisited() = launchGate.markUpdatesScreenVisited()

    fun setAutoCheckEnabled(enabled: Boolean) = controller.setAutoCheckEnabled(enabled)
    fun check() = controller.check()
    fun download(force: Boolean = false) = controller.download(force)
    fun confirmInstallWhileLive() = controller.confirmInstallWhileLive()
    fun onInstallPermissionMaybeGranted() = controller.onInstallPermissionMaybeGranted()
    fun settingsIntentForInstallPermission(): Intent = controller.settingsIntentForInstallPermission()
    fun reset() = controller.reset()
}
