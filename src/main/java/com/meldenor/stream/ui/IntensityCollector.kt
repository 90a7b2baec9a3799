/*
 * Adapts a collector of floats to accept FilterSelection values, passing only each selection's
 * intensity downstream.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.settings.FilterSelection

import kotlinx.coroutines.flow.FlowCollector

class IntensityCollector(
    private val collector: FlowCollector<Float>
) : FlowCollector<FilterSelection> {
    override suspend fun emit(value: FilterSelection) {
        collector.emit(value.intensity)
    }
}
