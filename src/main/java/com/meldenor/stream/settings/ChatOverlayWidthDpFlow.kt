/*
 * Turns each preferences snapshot into the chat overlay's width in dp.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * An unset key gives 340, and a stored 600 is capped at 520.
 */
internal fun Flow<Preferences>.chatOverlayWidthDp(): Flow<Float> =
    map { (it[AppSettingsStore.KEY_CHAT_OVERLAY_WIDTH_DP] ?: 340f).coerceIn(220f, 520f) }
