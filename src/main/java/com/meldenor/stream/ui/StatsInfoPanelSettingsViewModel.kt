/*
 * Mirrors four overlay display settings from the settings store as StateFlows and writes changes
 * back through it. Each flow is shared eagerly in viewModelScope, so collection starts when the
 * view model is created and the flow holds its default until the store emits. Each setter launches
 * one store write and returns at once.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meldenor.stream.settings.AppSettingsStore

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Owns the observable state for the StatsInfoPanel overlay settings and exposes
 * one-shot mutators that write each setting to the [AppSettingsStore].
 */
@HiltViewModel
class StatsInfoPanelSettingsViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /**
     * Starts true before the store's first value; the battery and network flags below use the same
     * default.
     */
    val showStatsInfoPanel: StateFlow<Boolean> =
        store.showStatsInfoPanel
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val showBatteryStats: StateFlow<Boolean> =
        store.showBatteryStats
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    val showNetworkStreamStats: StateFlow<Boolean> =
        store.showNetworkStreamStats
            .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Starts false before the store's first value, unlike the three visibility flags above.
     */
    val useFahrenheitTemp: StateFlow<Boolean> =
        store.useFahrenheitTemp
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * The write runs in viewModelScope, so it is cancelled if the view model is cleared before it
     * finishes.
     */
    fun setShowStatsInfoPanel(enabled: Boolean) {
        viewModelScope.launch { store.setShowStatsInfoPanel(enabled) }
    }

    fun setShowBatteryStats(enabled: Boolean) {
        viewModelScope.launch { store.setShowBatteryStats(enabled) }
    }

    fun setShowNetworkStreamStats(enabled: Boolean) {
        viewModelScope.launch { store.setShowNetworkStreamStats(enabled) }
    }

    fun setUseFahrenheitTemp(enabled: Boolean) {
        viewModelScope.launch { store.setUseFahrenheitTemp(enabled) }
    }
}
