package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.BorderStyle
import com.meldenor.stream.settings.ThemeMode
import com.meldenor.stream.settings.UiAccentStyle
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The Appearance settings: theme mode, the operator UI accent and the output border. */
@HiltViewModel
class ThemeViewModel @Inject constructor(
    private val store: AppSettingsStore,
) : ViewModel() {

    /** Seeded from the synchronous mirror, so the first frame already has the stored theme. */
    val themeMode: StateFlow<ThemeMode> =
        store.themeMode.stateIn(viewModelScope, SharingStarted.Eagerly, store.themeModeBlocking())

    val uiAccentStyle: StateFlow<UiAccentStyle> =
        store.uiAccentStyle.stateIn(viewModelScope, SharingStarted.Eagerly, UiAccentStyle())

    val borderStyle: StateFlow<BorderStyle> =
        store.borderStyle.stateIn(viewModelScope, SharingStarted.Eagerly, BorderStyle())

    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { store.setThemeMode(mode) }
    }

    fun setUiAccentStyle(style: UiAccentStyle) {
        viewModelScope.launch { store.setUiAccentStyle(style) }
    }

    fun setBorderStyle(style: BorderStyle) {
        viewModelScope.launch { store.setBorderStyle(style) }
    }
}
