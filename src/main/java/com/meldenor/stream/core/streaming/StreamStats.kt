package com.meldenor.stream.core.streaming

/**
 * Defaults describe a stream not yet connected: zero rate and time.
 */
data class StreamStats(
    val bitrateBps: Long = 0,
    val elapsedMs: Long = 0,
    /**
     * SystemClock.elapsedRealtime() at the moment [elapsedMs] started counting.
     * Null until connected.
     */
    val connectedAtElapsedRealtimeMs: Long? = null,
)
