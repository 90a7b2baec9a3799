/*
 * Wraps a flow of LutSelection so that each upstream selection reaches the caller's collector as a
 * triple of preset, custom flag and revision.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.settings.LutSelection

class LutSelectionKeyFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<LutSelection>,
) : kotlinx.coroutines.flow.Flow<Triple<LutPreset, Boolean, Int>> {

    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<Triple<LutPreset, Boolean, Int>>,
    ) {
        upstream.collect(
            LutSelectionKeyCollector(
                collector,
            ),
        )
    }
}
