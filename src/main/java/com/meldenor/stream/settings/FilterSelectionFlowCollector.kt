/*
 * Converts each Preferences snapshot into a FilterSelection made of a parsed filter and an
 * intensity.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FilterSelectionFlowCollector<T>(private val downstream: FlowCollector<FilterSelection>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Items that are not Preferences make this cast throw; an absent intensity defaults to 1,
        // and a stored 1.7 clamps to 1.
        val p = value as Preferences
            downstream.emit(
                FilterSelection(
                    filter = parseCameraFilter(p[AppSettingsStore.KEY_CAMERA_FILTER]),
                    intensity = (p[AppSettingsStore.KEY_CAMERA_FILTER_INTENSITY] ?: 1f).coerceIn(0f, 1f),
                )
            )
    }
}
