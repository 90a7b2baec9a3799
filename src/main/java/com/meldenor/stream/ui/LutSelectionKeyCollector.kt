/*
 * Adapts a collector of triples so it accepts LutSelection values, forwarding each as its preset,
 * custom-LUT flag and custom-LUT revision while dropping any other fields.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.settings.LutSelection

class LutSelectionKeyCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Triple<LutPreset, Boolean, Int>>,
) : kotlinx.coroutines.flow.FlowCollector<LutSelection> {

    override suspend fun emit(
        value: LutSelection,
    ) {
        collector.emit(
            Triple(
                value.preset,
                value.useCustomLut,
                value.customLutRevision,
            ),
        )
    }
}
