package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream value to an `Int` through [PreferenceIntFlowCollector]. */
internal class PreferenceIntFlow(
    private val source: Flow<Int?>,
) : Flow<Int> {
    /**
     * Each call starts a new collection of source, and every upstream value is handed to
     * PreferenceIntFlowCollector, which emits the Int.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(PreferenceIntFlowCollector(collector))
    }
}
