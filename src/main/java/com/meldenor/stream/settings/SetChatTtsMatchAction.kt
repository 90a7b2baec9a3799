/*
 * Stores the chat TTS match action as its enum constant name rather than its ordinal.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.chat.TtsMatchAction

internal fun MutablePreferences.setChatTtsMatchAction(action: TtsMatchAction) {
    this[AppSettingsStore.KEY_CHAT_TTS_MATCH_ACTION] = action.name
}
