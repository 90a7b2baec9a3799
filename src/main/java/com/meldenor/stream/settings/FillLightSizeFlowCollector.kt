/*
 * Maps each snapshot to a fill light size between zero and one.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FillLightSizeFlowCollector(
    private val collector: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val it = value[AppSettingsStore.KEY_FILL_LIGHT_SIZE]
        // A missing key gives 1.0; a stored 1.7 is emitted as 1.0, and -0.2 as 0.
        collector.emit((it ?: 1.0f).coerceIn(0f, 1f))
    }
}
