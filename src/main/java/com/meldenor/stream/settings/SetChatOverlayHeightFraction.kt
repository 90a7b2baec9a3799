/*
 * Saves the chat overlay height fraction clamped to 0.4..1.0, so 0.2 becomes 0.4.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setChatOverlayHeightFraction(fraction: Float) {
    this[AppSettingsStore.KEY_CHAT_OVERLAY_HEIGHT_FRACTION] = fraction.coerceIn(0.4f, 1.0f)
}
