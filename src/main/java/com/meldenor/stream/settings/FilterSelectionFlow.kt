/*
 * Exposes a source flow as FilterSelection values by routing every emitted item through
 * FilterSelectionFlowCollector.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterSelectionFlow(private val source: Flow<*>) : Flow<FilterSelection> {
    override suspend fun collect(collector: FlowCollector<FilterSelection>) {
        source.collect(FilterSelectionFlowCollector(collector))
    }
}
