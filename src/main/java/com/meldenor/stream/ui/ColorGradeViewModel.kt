package com.meldenor.stream.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.gl.CubeLut
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.LutSelection
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the color grade picker: the persisted [LutSelection], the imported `.cube` LUT and its
 * import errors. Picking a look turns the Looks master switch on, as the camera filters do.
 */
@HiltViewModel
class ColorGradeViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val store: AppSettingsStore,
    private val engineHolder: CompositorEngineHolder,
) : ViewModel() {

    val selection: StateFlow<LutSelection> =
        store.lutSelection.stateIn(viewModelScope, SharingStarted.Eagerly, LutSelection())

    /** Re-read whenever the selection changes; an import bumps its revision. */
    val hasCustomLut: StateFlow<Boolean> =
        store.lutSelection.map { store.hasCustomLutFile() }.distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError.asStateFlow()

    /** Reads the picked file, keeps it as the custom LUT and selects it, or says why it can't. */
    fun importCustomLut(uri: Uri) {
        viewModelScope.launch {
            val text = withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } }.getOrNull()
            }
            if (text == null) {
                _importError.value = "Couldn't read that file."
                return@launch
            }
            val lut = withContext(Dispatchers.Default) { CubeLut.parse(text) }
            if (lut == null) {
                _importError.value = "That file isn't a 3D .cube LUT."
                return@launch
            }
            // The packed atlas is size² texels wide; 0 means no cap is known yet.
            val cap = engineHolder.maxLutTextureSizeOrCached()
            if (cap > 0 && lut.size * lut.size > cap) {
                _importError.value = "That LUT (${lut.size}³) is too large for this device."
                return@launch
            }
            store.setCustomLut(text)
            store.setLooksEnabled(true)
            _importError.value = null
        }
    }

    fun setPreset(preset: LutPreset) {
        viewModelScope.launch {
            store.setLutPreset(preset)
            if (preset != LutPreset.NONE) store.setLooksEnabled(true)
        }
    }

    fun selectCustomLut() {
        viewModelScope.launch {
            store.setUseCustomLut(true)
            store.setLooksEnabled(true)
        }
    }

    fun setIntensity(intensity: Float) {
        viewModelScope.launch { store.setLutIntensity(intensity) }
    }

    fun clearImportError() {
        _importError.value = null
    }
}
