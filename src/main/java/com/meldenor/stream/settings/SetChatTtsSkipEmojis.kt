/*
 * Writes whether chat TTS skips emojis into the given preferences.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatTtsSkipEmojis(skip: Boolean) {
    this[AppSettingsStore.KEY_CHAT_TTS_SKIP_EMOJIS] = skip
}
