package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.gl.LutPreset

/**
 * Stores the enum name, so renaming a LutPreset constant changes what gets written.
 */
internal fun lutPresetEdit(preset: LutPreset): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_LUT_PRESET] = preset.name
    // Choosing a preset switches off the custom LUT.
    prefs[AppSettingsStore.KEY_USE_CUSTOM_LUT] = false
}
