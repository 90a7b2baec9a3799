/*
 * Writes the chosen chat TTS voice name as given, with no validation.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Selected TTS voice name. */
internal fun MutablePreferences.setChatTtsVoiceName(name: String) {
    this[AppSettingsStore.KEY_CHAT_TTS_VOICE_NAME] = name
}
