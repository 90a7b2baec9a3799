package com.meldenor.stream.core.streaming

fun StreamState.isActive(): Boolean =
    this !is StreamState.Idle && this !is StreamState.Failed

/**
 * Live elapsed stream time, measured from the moment the connection was made.
 * Falls back to [StreamStats.elapsedMs] until a connection exists.
 */
fun liveElapsedMs(stats: StreamStats, nowElapsedRealtimeMs: Long): Long {
    val startedAt = stats.connectedAtElapsedRealtimeMs
    // A start stamp later than now clamps to 0 rather than going negative.
    return if (startedAt != null) (nowElapsedRealtimeMs - startedAt).coerceAtLeast(0L)
    else stats.elapsedMs
}
