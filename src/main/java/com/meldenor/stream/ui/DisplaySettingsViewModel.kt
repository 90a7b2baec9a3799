package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.TransitionSetting
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The Display settings: stabilization, the source-switch transition, keep-awake and the privacy message. */
@HiltViewModel
class DisplaySettingsViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    val videoStabilization: StateFlow<Boolean> =
        store.videoStabilization.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val sourceTransition: StateFlow<TransitionSetting> =
        store.sourceTransition.stateIn(viewModelScope, SharingStarted.Eagerly, TransitionSetting.CROSSFADE)

    val keepScreenOn: StateFlow<Boolean> =
        store.keepScreenOn.stateIn(viewModelScope, SharingStarted.Eagerly, store.keepScreenOnBlocking())

    /** The message viewers see while privacy mode is on. */
    val privacyText: StateFlow<String> =
        store.privacyText.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    fun setVideoStabilization(enabled: Boolean) {
        viewModelScope.launch { store.setVideoStabilization(enabled) }
    }

    fun setSourceTransition(setting: TransitionSetting) {
        viewModelScope.launch { store.setSourceTransition(setting) }
    }

    fun setKeepScreenOn(enabled: Boolean) {
        viewModelScope.launch { store.setKeepScreenOn(enabled) }
    }

    fun setPrivacyText(text: String) {
        viewModelScope.launch { store.setPrivacyText(text) }
    }
}
