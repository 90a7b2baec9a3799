/*
 * Builds one PipLayout from each raw picture-in-picture record and forwards it downstream. The
 * main slot is clamped to 0 or 1, and both margins go through clampPipMargin.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector
import kotlin.ranges.coerceIn

internal class PipLayoutFlowCollector(
    private val downstream: FlowCollector<PipLayout>,
) : FlowCollector<AppSettingsStore.PipPrefsRaw> {
    /**
     * For example, a stored mainSlot of 5 becomes 1, and -3 becomes 0.
     */
    override suspend fun emit(value: AppSettingsStore.PipPrefsRaw) {
        // Missing values fall back to slot 0 and a margin of 24
        val layout = PipLayout(
            parseInsetCorner(value.corner),
            value.mainSlot?.coerceIn(0, 1) ?: 0,
            parseInsetShape(value.shape),
            clampPipMargin(value.marginH ?: 24),
            clampPipMargin(value.marginV ?: 24)
        )
        this.downstream.emit(layout)
    }
}
