/*
 * Returns a DataStore edit that stores the given camera id, overwriting any earlier one.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.MutablePreferences

internal fun lastCameraIdEdit(cameraId: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppSettingsStore.KEY_LAST_CAMERA_ID] = cameraId
}
