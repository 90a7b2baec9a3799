/*
 * Replaces the stored chat TTS banned-word set wholesale with the given set.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatTtsBannedWords(words: Set<String>) {
    this[AppSettingsStore.KEY_CHAT_TTS_BANNED_WORDS] = words
}
