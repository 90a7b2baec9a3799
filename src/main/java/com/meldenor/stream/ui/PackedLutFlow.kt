package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.PackedLut
import com.meldenor.stream.settings.FilterSelection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect starts a new collection of source and passes every selection to a
 * PackedLutCollector with model.
 */
class PackedLutFlow(
    private val source: Flow<FilterSelection>,
    private val model: PreviewViewModel
) : Flow<PackedLut> {
    override suspend fun collect(collector: FlowCollector<PackedLut>) {
        source.collect(PackedLutCollector(collector, model))
    }
}
