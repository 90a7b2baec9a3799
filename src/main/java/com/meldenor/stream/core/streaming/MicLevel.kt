package com.meldenor.stream.core.streaming

import kotlin.math.log10

/** Microphone level; [peak] is linear, 0..1 of full scale. */
data class MicLevel(val peak: Float) {
    companion object {
        val SILENT = MicLevel(0f)
    }
}

/** Bottom of the meter scale. */
private const val METER_FLOOR_DBFS = -40f

/** Meter position 0..1 for a level in dBFS: -40 dBFS and below is empty, 0 dBFS full. */
fun dbfsToBar(dbfs: Float): Float = ((dbfs - METER_FLOOR_DBFS) / -METER_FLOOR_DBFS).coerceIn(0f, 1f)

/** Meter position for a linear level, through its dBFS value. */
fun linearToBar(linear: Float): Float =
    if (linear <= 0f) 0f else dbfsToBar(20f * log10(linear))
