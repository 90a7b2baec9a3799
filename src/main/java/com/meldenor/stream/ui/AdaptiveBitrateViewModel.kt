/*
 * Exposes the adaptive-bitrate settings as StateFlows for the settings UI and writes changes back
 * to the store. Each flow is collected eagerly in viewModelScope, so it holds a value before any
 * screen subscribes. The setters launch their store writes in that same scope, so a write still
 * pending when the view model is cleared is cancelled with the scope.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.AdaptiveBitratePrefs
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Adaptive bitrate on/off and its floor and cap; the active profile's bitrate is shown beside them. */
@HiltViewModel
class AdaptiveBitrateViewModel @Inject constructor(
    private val store: AppSettingsStore,
    streamSettingsStore: StreamSettingsStore,
) : ViewModel() {

    /**
     * Seeded by a direct call to the store, so unlike the bounds it does not start from a fixed
     * default.
     */
    val enabled: StateFlow<Boolean> =
        store.adaptiveBitrateEnabled.stateIn(viewModelScope, SharingStarted.Eagerly, store.adaptiveBitrateEnabledBlocking())

    val minKbps: StateFlow<Int> =
        store.adaptiveMinKbps.stateIn(viewModelScope, SharingStarted.Eagerly, AdaptiveBitratePrefs.DEFAULT_MIN_BITRATE_KBPS)

    /** 0 means no cap below the profile bitrate. */
    val maxKbps: StateFlow<Int> =
        store.adaptiveMaxKbps.stateIn(viewModelScope, SharingStarted.Eagerly, AdaptiveBitratePrefs.DEFAULT_MAX_BITRATE_KBPS)

    /** 0 until the store has been read. */
    val profileBitrateKbps: StateFlow<Int> =
        streamSettingsStore.activeSettings.map { it.videoBitrateKbps }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    fun setEnabled(enabled: Boolean) {
        viewModelScope.launch { store.setAdaptiveBitrateEnabled(enabled) }
    }

    /**
     * Floor and cap go to the store together in one call, not one write per value.
     */
    fun setBounds(floorKbps: Int, capKbps: Int) {
        viewModelScope.launch { store.setAdaptiveBounds(floorKbps, capKbps) }
    }
}
