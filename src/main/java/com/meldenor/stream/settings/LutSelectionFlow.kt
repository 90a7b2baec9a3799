/*
 * Wraps an untyped source flow so that LutSelectionFlowCollector decodes each item into a
 * LutSelection.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LutSelectionFlow(private val source: Flow<*>) : Flow<LutSelection> {
    override suspend fun collect(collector: FlowCollector<LutSelection>) {
        source.collect(LutSelectionFlowCollector(collector))
    }
}
