/*
 * Writes whether chat timestamps are enabled into the given preferences.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatTimestamps(enabled: Boolean) {
    this[AppSettingsStore.KEY_CHAT_TIMESTAMPS] = enabled
}
