/*
 * Stores the YouTube channel handle with surrounding whitespace trimmed.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyYoutubeChannelHandle(handle: String) {
    this[AppSettingsStore.KEY_YOUTUBE_CHANNEL_HANDLE] = handle.trim()
}
