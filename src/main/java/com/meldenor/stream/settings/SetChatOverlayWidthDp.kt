/*
 * Writes the chat overlay width in dp, clamped so 600 stores 520.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatOverlayWidthDp(widthDp: Float) {
    this[AppSettingsStore.KEY_CHAT_OVERLAY_WIDTH_DP] = widthDp.coerceIn(220f, 520f)
}
