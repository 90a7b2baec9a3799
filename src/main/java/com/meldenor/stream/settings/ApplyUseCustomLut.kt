package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.set

/**
 * Sets the key even for false, overwriting any earlier value.
 */
private fun MutablePreferences.applyUseCustomLut(use: Boolean) {
    this[AppSettingsStore.KEY_USE_CUSTOM_LUT] = use
}
