/*
 * Maps each preference snapshot from upstream to the overlay opacity, handing extraction and
 * clamping to a wrapping collector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class OperatorOverlayOpacityFlow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(OperatorOverlayOpacityFlowCollector(collector))
    }
}
