/*
 * Turns a stream of Preferences snapshots into a Float stream by passing each snapshot through
 * FillLightSizeFlowCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FillLightSizeFlow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(FillLightSizeFlowCollector(collector))
    }
}
