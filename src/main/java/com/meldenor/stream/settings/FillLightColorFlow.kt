package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of Int that reads each Preferences snapshot from source through
 * FillLightColorFlowCollector.
 */
class FillLightColorFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect builds a new wrapper, so no state carries between separate collections.
        source.collect(FillLightColorFlowCollector(collector))
    }
}
