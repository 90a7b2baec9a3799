/*
 * Writes whether chat badges are shown into the given preferences.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatShowBadges(enabled: Boolean) {
    this[AppSettingsStore.KEY_CHAT_SHOW_BADGES] = enabled
}
