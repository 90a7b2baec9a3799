/*
 * Returns a DataStore edit that writes the given flag to the Rumble show-followers key.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun rumbleShowFollowersEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_RUMBLE_SHOW_FOLLOWERS] = enabled
}
