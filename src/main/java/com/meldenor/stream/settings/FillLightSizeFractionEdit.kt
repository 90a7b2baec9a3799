/*
 * Returns a suspend DataStore edit that saves the fill-light size clamped into 0..1, so 1.5
 * becomes 1.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun fillLightSizeFractionEdit(fraction: Float): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_FILL_LIGHT_SIZE] = fraction.coerceIn(0f, 1f)
}
