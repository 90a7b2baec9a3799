/*
 * Writes the chat TTS asterisk-as-match flag into the given preferences.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatTtsAsteriskAsMatch(enabled: Boolean) {
    this[AppSettingsStore.KEY_CHAT_TTS_ASTERISK_AS_MATCH] = enabled
}
