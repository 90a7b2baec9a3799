/*
 * Turns each raw border-preferences value into a BorderStyle, filling absent fields with fixed
 * defaults and clamping numeric fields into set ranges.
 */
package com.meldenor.stream.settings

import kotlinx.coroutines.flow.FlowCollector

class BorderStyleFlowCollector<T>(private val downstream: FlowCollector<BorderStyle>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if the source emits anything other than
        // BorderPrefsRaw.
        val raw = value as AppSettingsStore.BorderPrefsRaw
        // A stored thickness of 10 becomes 4, and a missing speed becomes 0.25, which already lies
        // inside its range.
        downstream.emit(
            BorderStyle(
                mode = parseBorderMode(raw.mode),
                colorA = raw.colorA ?: 0xFFFFFFFF.toInt(),
                colorB = raw.colorB ?: 0xFF00E5FF.toInt(),
                colorC = raw.colorC ?: 0xFFFF00FF.toInt(),
                enableThirdColor = raw.thirdColor ?: false,
                enableDouble = raw.double ?: false,
                thickness = (raw.thickness ?: 1f).coerceIn(0.25f, 4f),
                opacity = (raw.opacity ?: 1f).coerceIn(0f, 1f),
                animate = raw.animate ?: false,
                speed = (raw.speed ?: 0.25f).coerceIn(0.02f, 2f),
            )
        )
    }
}
