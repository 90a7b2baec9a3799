/*
 * Writes the chat TTS random-voice flag into the given preferences.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatTtsRandomVoice(random: Boolean) {
    this[AppSettingsStore.KEY_CHAT_TTS_RANDOM_VOICE] = random
}
