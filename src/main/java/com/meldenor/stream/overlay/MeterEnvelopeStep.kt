package com.meldenor.stream.overlay

/**
 * Pairs a level with the nanosecond time it is held until.
 */
internal data class MeterEnvelopeStep(val value: Float, val holdUntilNanos: Long)
