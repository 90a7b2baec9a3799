/*
 * Saves whether emojis are hidden in chat, as a boolean preference.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setChatHideEmojis(hide: Boolean) {
    this[AppSettingsStore.KEY_CHAT_HIDE_EMOJIS] = hide
}
