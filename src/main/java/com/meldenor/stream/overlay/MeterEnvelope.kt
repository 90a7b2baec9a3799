package com.meldenor.stream.overlay

import androidx.compose.runtime.FloatState

/** Bar level and peak level states of a meter. */
internal data class MeterEnvelope(
    val bar: FloatState,
    val peak: FloatState,
)
