/*
 * Cold flow of intensity values: each collect starts a new collection of source and wraps the
 * caller's collector in IntensityCollector.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.settings.FilterSelection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IntensityFlow(private val source: Flow<FilterSelection>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(IntensityCollector(collector))
    }
}
