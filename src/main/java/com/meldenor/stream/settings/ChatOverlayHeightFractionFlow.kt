/*
 * Turns each preferences snapshot into the chat overlay's height fraction.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * An unset key gives 1, and a stored 0.25 is raised to 0.4.
 */
internal fun Flow<Preferences>.chatOverlayHeightFraction(): Flow<Float> =
    map { (it[AppSettingsStore.KEY_CHAT_OVERLAY_HEIGHT_FRACTION] ?: 1f).coerceIn(0.4f, 1f) }
