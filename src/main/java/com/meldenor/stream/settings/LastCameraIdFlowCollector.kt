/*
 * Emits the stored last camera id for each snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastCameraIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // There is no default, so an absent key is forwarded as null.
        collector.emit(value[AppSettingsStore.KEY_LAST_CAMERA_ID])
    }
}
