package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.gl.CameraFilter
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.FilterSelection
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the camera filter picker: exposes the persisted [FilterSelection] and writes
 * filter and intensity changes back to [AppSettingsStore].
 */
@HiltViewModel
class CameraFilterViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /**
     * Eagerly starts collecting when the view model is created. FilterSelection() is shown until
     * the store first emits.
     */
    val selection: StateFlow<FilterSelection> =
        store.filterSelection.stateIn(viewModelScope, SharingStarted.Eagerly, FilterSelection())

    /** Persists the chosen filter and turns the Looks master switch on when one is picked. */
    fun setFilter(filter: CameraFilter) {
        viewModelScope.launch {
            store.setCameraFilter(filter)
            // Picking NONE leaves the Looks switch unchanged and never turns it off. The switch is
            // written only after the filter is saved.
            if (filter != CameraFilter.NONE) {
                store.setLooksEnabled(true)
            }
        }
    }

    /** Persists the chosen intensity of the saved filter. */
    fun setIntensity(intensity: Float) {
        // The value goes to the store unchanged; no range check happens here.
        viewModelScope.launch { store.setCameraFilterIntensity(intensity) }
    }
}
