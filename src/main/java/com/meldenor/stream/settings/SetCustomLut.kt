/*
 * Enables the custom LUT and bumps its revision; a missing revision becomes 1.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setCustomLut() {
    this[AppSettingsStore.KEY_USE_CUSTOM_LUT] = true
    this[AppSettingsStore.KEY_CUSTOM_LUT_REVISION] = (this[AppSettingsStore.KEY_CUSTOM_LUT_REVISION] ?: 0) + 1
}
