/*
 * Saves the camera filter intensity clamped to 0..1, so 1.5 is stored as 1.0.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setCameraFilterIntensity(intensity: Float) {
    this[AppSettingsStore.KEY_CAMERA_FILTER_INTENSITY] = intensity.coerceIn(0f, 1f)
}
