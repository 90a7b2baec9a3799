/*
 * Forwards the stored overlay opacity from each preference snapshot to a Float collector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class OperatorOverlayOpacityFlowCollector<T>(
    private val collector: FlowCollector<Float>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An absent value gives 1; a stored 0.1 becomes 0.3, and 1.5 becomes 1.
        collector.emit(
            ((value as Preferences)[AppSettingsStore.KEY_OVERLAY_OPACITY] ?: 1f)
                .coerceIn(0.3f, 1f)
        )
    }
}
