package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.PipLayout
import com.meldenor.stream.settings.clampPipMargin
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The picture-in-picture layout: inset corner, shape, main feed and edge margins. */
@HiltViewModel
class PipSettingsViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    val layout: StateFlow<PipLayout> = store.pipLayout.stateIn(viewModelScope, SharingStarted.Eagerly, PipLayout())

    fun setCorner(corner: InsetCorner) {
        viewModelScope.launch { store.setPipCorner(corner) }
    }

    fun setShape(shape: InsetShape) {
        viewModelScope.launch { store.setPipShape(shape) }
    }

    fun setMainSlot(slot: Int) {
        viewModelScope.launch { store.setPipMainSlot(slot) }
    }

    fun setMarginH(px: Int) {
        viewModelScope.launch { store.setPipMarginH(clampPipMargin(px)) }
    }

    fun setMarginV(px: Int) {
        viewModelScope.launch { store.setPipMarginV(clampPipMargin(px)) }
    }
}
