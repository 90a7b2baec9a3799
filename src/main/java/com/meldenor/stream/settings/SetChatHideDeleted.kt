/*
 * Saves whether deleted chat messages are hidden, as a boolean preference.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setChatHideDeleted(hide: Boolean) {
    this[AppSettingsStore.KEY_CHAT_HIDE_DELETED] = hide
}
