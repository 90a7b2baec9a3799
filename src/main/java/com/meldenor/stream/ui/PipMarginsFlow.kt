/*
 * Turns each layout into a pair with its horizontal margin first and its vertical margin second,
 * the order PipMarginsCollector destructures.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.settings.PipLayout

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PipMarginsFlow(private val source: Flow<PipLayout>) : Flow<Pair<Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Pair<Int, Int>>) {
        source.collect { layout -> collector.emit(layout.marginHpx to layout.marginVpx) }
    }
}
