package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Forces the alpha byte to 0xFF, so 0x00336699 is stored as 0xFF336699.
 */
internal fun fillLightColorArgbEdit(colorArgb: Int): suspend (MutablePreferences) -> Unit = { prefs ->
    // Always store the color fully opaque.
    prefs[AppSettingsStore.KEY_FILL_LIGHT_COLOR] = colorArgb or 0xFF000000.toInt()
}
