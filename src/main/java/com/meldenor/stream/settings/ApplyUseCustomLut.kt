/*
 * Records whether the custom LUT is used as a boolean preference.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUseCustomLut(use: Boolean) {
    this[AppSettingsStore.KEY_USE_CUSTOM_LUT] = use
}
