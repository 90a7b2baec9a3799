/*
 * Turns each LUT selection key into a packed LUT and passes it downstream, emitting null when no
 * LUT can be produced.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CubeLut
import com.meldenor.stream.core.gl.LutPreset
import com.meldenor.stream.core.gl.PackedLut

class LutBuildCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<PackedLut?>,
    private val model: PreviewViewModel,
) : kotlinx.coroutines.flow.FlowCollector<Triple<LutPreset, Boolean, Int>> {

    override suspend fun emit(
        value: Triple<LutPreset, Boolean, Int>,
    ) {
        val preset = value.first
        val useCustomLut = value.second
        // A custom LUT is parsed from the stored text; otherwise the preset's LUT is built.
        val lut = if (useCustomLut) {
            // The custom text is read through the view model's settings store; with no stored text
            // the chain short-circuits to null.
            model.appSettingsStore.readCustomLutText()
                ?.let { CubeLut.parse(it) }
                ?.pack()
        } else {
            preset.build()?.pack()
        }
        // A null result is still emitted.
        collector.emit(lut)
    }
}
