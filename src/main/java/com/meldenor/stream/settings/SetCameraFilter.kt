/*
 * Saves the chosen camera filter under its name string, not the object.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.meldenor.stream.core.gl.CameraFilter

internal suspend fun MutablePreferences.setCameraFilter(filter: CameraFilter) {
    this[AppSettingsStore.KEY_CAMERA_FILTER] = filter.name
}
