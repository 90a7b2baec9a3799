/*
 * Stores the chat text size as its enum constant name, not its ordinal.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.chat.ChatTextSize

internal fun MutablePreferences.setChatTextSize(size: ChatTextSize) {
    this[AppSettingsStore.KEY_CHAT_TEXT_SIZE] = size.name
}
