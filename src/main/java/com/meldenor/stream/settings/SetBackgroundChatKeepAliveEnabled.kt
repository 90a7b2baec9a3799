/*
 * Saves the background chat keep-alive switch as a plain boolean preference.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setBackgroundChatKeepAliveEnabled(enabled: Boolean) {
    this[AppSettingsStore.KEY_BACKGROUND_CHAT_KEEP_ALIVE] = enabled
}
