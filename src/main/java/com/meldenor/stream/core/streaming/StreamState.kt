package com.meldenor.stream.core.streaming

sealed class StreamState {
    object Idle : StreamState()
    object Connecting : StreamState()
    data class Live(val stats: StreamStats) : StreamState()
    data class Reconnecting(val attempt: Int, val reason: String?) : StreamState()
    data class Failed(val reason: String?) : StreamState()

    /** The user asked to be live and hasn't stopped: live, or fighting its way back. */
    val isIntentionallyLive: Boolean
        get() = this is Live || this is Reconnecting
}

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
