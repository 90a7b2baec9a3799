/*
 * Returns a DataStore edit that writes the given flag to the Kick show-followers key.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun kickShowFollowersEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_KICK_SHOW_FOLLOWERS] = enabled
}
