/*
 * Returns a DataStore edit that writes the looks-enabled flag exactly as given.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun looksEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_LOOKS_ENABLED] = enabled
}
