/*
 * Records whether temperatures use Fahrenheit as a boolean preference.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyUseFahrenheitTemp(use: Boolean) {
    this[AppSettingsStore.KEY_USE_FAHRENHEIT_TEMP] = use
}
