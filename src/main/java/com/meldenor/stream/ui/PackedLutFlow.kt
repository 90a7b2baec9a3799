package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.gl.PackedLut

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect starts a new collection of source and passes every (preset, custom,
 * revision) key to a LutBuildCollector with model, which builds its LUT.
 */
class PackedLutFlow(
    private val source: Flow<Triple<LutPreset, Boolean, Int>>,
    private val model: PreviewViewModel
) : Flow<PackedLut?> {
    override suspend fun collect(collector: FlowCollector<PackedLut?>) {
        source.collect(LutBuildCollector(collector, model))
    }
}
