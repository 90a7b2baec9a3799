package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.PipLayout
import com.meldenor.stream.settings.clampPipMargin
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The picture-in-picture edge margins. */
@HiltViewModel
class PipSettingsViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    val layout: StateFlow<PipLayout> = store.pipLayout.stateIn(viewModelScope, SharingStarted.Eagerly, PipLayout())

    fun setMarginH(px: Int) {
        viewModelScope.launch { store.setPipMarginH(clampPipMargin(px)) }
    }

    fun setMarginV(px: Int) {
        viewModelScope.launch { store.setPipMarginV(clampPipMargin(px)) }
    }
}
